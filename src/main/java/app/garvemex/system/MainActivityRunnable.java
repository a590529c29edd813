/*
 * Runnable that collects the holder's state map and publishes it through the holder's reporter,
 * passing the holder's activity cast to MainActivity. Kinds 0, 1 and any other value take the same
 * steps, so the kind only changes which branch runs. DisplayInfoListener posts kind 2 to the main
 * thread, which lands in the default branch.
 */
package app.garvemex.system;

import app.descriptor.ActivityHolder;
import app.report.StateReporter;
import com.example.car_launcher.MainActivity;

import java.util.HashMap;

public final class MainActivityRunnable implements Runnable {
    /**
     * Any value other than 0 or 1 takes the default branch.
     */
    public final int kind;
    public final ActivityHolder holder;

    public MainActivityRunnable(ActivityHolder activityHolder, int kind) {
        this.kind = kind;
        this.holder = activityHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                StateReporter statusChannel = this.holder.reporter;
                // With no reporter set, collectState is not called at all.
                if (statusChannel != null) {
                    ActivityHolder activityHolder = this.holder;
                    HashMap hashMap = activityHolder.collectState();
                    // The cast throws ClassCastException if the holder's activity is not a
                    // MainActivity.
                    statusChannel.publishStatus((MainActivity) activityHolder.activity, hashMap);
                    break;
                }
                break;
            case 1:
                StateReporter statusChannel2 = this.holder.reporter;
                if (statusChannel2 != null) {
                    ActivityHolder activityHolder2 = this.holder;
                    HashMap hashMap2 = activityHolder2.collectState();
                    statusChannel2.publishStatus((MainActivity) activityHolder2.activity, hashMap2);
                    break;
                }
                break;
            default:
                StateReporter statusChannel3 = this.holder.reporter;
                if (statusChannel3 != null) {
                    ActivityHolder activityHolder3 = this.holder;
                    HashMap hashMap3 = activityHolder3.collectState();
                    statusChannel3.publishStatus((MainActivity) activityHolder3.activity, hashMap3);
                    break;
                }
                break;
        }
    }
}
