/*
 * A Runnable that, when run, collects the ActivityHolder's state map and sends it through the
 * holder's StateReporter along with the stored Context. Both variant values take the same steps,
 * and nothing is sent while the holder has no reporter.
 */
package app.display2;

import android.content.Context;

import app.descriptor.ActivityHolder;

import app.report.StateReporter;

import java.util.HashMap;

public final class ContextTask implements Runnable {
    public final int variant;
    public final ActivityHolder holder;
    public final Context context;

    public ContextTask(ActivityHolder holder, Context context, int variant) {
        this.variant = variant;
        this.holder = holder;
        this.context = context;
    }

    @Override
    public final void run() {
        // Every variant value, 0 or any other, gives the same behaviour.
        switch (this.variant) {
            case 0:
                StateReporter binaryMessenger = this.holder.reporter;
                if (binaryMessenger != null) {
                    // State is collected when the task runs, not when it is built, so the map
                    // reflects the holder at execution time.
                    HashMap args = this.holder.collectState();
                    binaryMessenger.send(this.context, args);
                    return;
                }
                return;
            default:
                StateReporter binaryMessenger2 = this.holder.reporter;
                if (binaryMessenger2 != null) {
                    HashMap args2 = this.holder.collectState();
                    binaryMessenger2.send(this.context, args2);
                    return;
                }
                return;
        }
    }
}
