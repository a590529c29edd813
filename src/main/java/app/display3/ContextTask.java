/*
 * Runnable that sends the holder's collected state through its reporter, using the context given
 * at construction. The reporter and the state are read when run() executes, not when the task is
 * built, so a task posted for later reports the state at that time.
 */
package app.display3;

import android.content.Context;

import java.util.HashMap;

import app.descriptor.ActivityHolder;
import app.report.StateReporter;

public final class ContextTask implements Runnable {
    public final int mode;
    public final ActivityHolder target;
    public final Context context;

    public ContextTask(ActivityHolder target, Context context, int mode) {
        this.mode = mode;
        this.target = target;
        this.context = context;
    }

    @Override
    public final void run() {
        // Mode 0 and every other mode take the same path. Nothing is sent if the holder has no
        // reporter.
        switch(this.mode) {
            case 0: {
                ActivityHolder holder = this.target;
                StateReporter messenger = holder.reporter;
                if (messenger != null) {
                    HashMap params = holder.collectState();
                    messenger.send(this.context, params);
                }

                return;
            }
            default: {
                ActivityHolder holder2 = this.target;
                StateReporter messenger2 = holder2.reporter;
                if (messenger2 != null) {
                    HashMap params2 = holder2.collectState();
                    messenger2.send(this.context, params2);
                }

                return;
            }
        }
    }
}
