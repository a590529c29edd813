/*
 * A Runnable that, when run, collects the ActivityHolder's state map and sends it through the
 * holder's StateReporter, using the holder's activity as the context. Both variant values do the
 * same thing, and nothing is sent while the reporter is null.
 */
package app.display2;

import com.example.car_launcher.MainActivity;

import app.descriptor.ActivityHolder;

import app.report.StateReporter;

import java.util.HashMap;

public final class ScreenTask implements Runnable {
    public final int variant;
    public final ActivityHolder holder;

    public ScreenTask(ActivityHolder holder, int variant) {
        this.variant = variant;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                // Every variant value, 0 or any other, runs the same steps.
                StateReporter binaryMessenger = this.holder.reporter;
                if (binaryMessenger != null) {
                    HashMap args = this.holder.collectState();
                    // holder.activity must be a MainActivity at run time, or this cast throws
                    // ClassCastException.
                    binaryMessenger.send((MainActivity) this.holder.activity, args);
                    return;
                }
                return;
            default:
                StateReporter binaryMessenger2 = this.holder.reporter;
                if (binaryMessenger2 != null) {
                    HashMap args2 = this.holder.collectState();
                    binaryMessenger2.send((MainActivity) this.holder.activity, args2);
                    return;
                }
                return;
        }
    }
}
