/*
 * Runnable posted to the main thread that sends the holder's collected state through its reporter,
 * passing the holder's activity as the MainActivity argument. The reporter and the state are read
 * when the task runs, and it does nothing if there is no reporter.
 */
package app.display3;

import app.descriptor.ActivityHolder;
import com.example.car_launcher.MainActivity;
import app.report.StateReporter;

import java.util.HashMap;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final ActivityHolder target;

    public MainActivityTask(ActivityHolder target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 and any other value, such as the 2 posted by DisplayInfoListener, all run
        // the same send.
        switch(this.mode) {
            case 0: {
                ActivityHolder holder = this.target;
                StateReporter messenger = holder.reporter;
                if (messenger != null) {
                    HashMap params = holder.collectState();
                    // holder.activity must be a MainActivity here, or the cast throws
                    // ClassCastException on the main thread.
                    messenger.send((MainActivity)holder.activity, params);
                }

                return;
            }
            case 1:
                ActivityHolder holder2 = this.target;
                StateReporter messenger2 = holder2.reporter;
                if (messenger2 != null) {
                    HashMap params2 = holder2.collectState();
                    messenger2.send((MainActivity)holder2.activity, params2);
                }

                return;
            default: {
                ActivityHolder holder3 = this.target;
                StateReporter messenger3 = holder3.reporter;
                if (messenger3 != null) {
                    HashMap params3 = holder3.collectState();
                    messenger3.send((MainActivity)holder3.activity, params3);
                }

                return;
            }
        }
    }
}
