/*
 * Runnable that has the holder gather its state map and publishes it through the holder's
 * reporter, together with the stored context. Every kind value follows the same steps.
 */
package app.garvemex.system;

import android.content.Context;

import app.descriptor.ActivityHolder;
import app.report.StateReporter;

import java.util.HashMap;

public final class ContextRunnable implements Runnable {
    /**
     * Only selects a switch branch; any value other than 0 takes the default branch, which matches
     * case 0.
     */
    public final int kind;
    public final ActivityHolder holder;
    public final Context context;

    public ContextRunnable(ActivityHolder activityHolder, Context context, int kind) {
        this.kind = kind;
        this.holder = activityHolder;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                StateReporter statusChannel = this.holder.reporter;
                // With no reporter set, the state is neither collected nor published.
                if (statusChannel != null) {
                    HashMap hashMap = this.holder.collectState();
                    statusChannel.publishStatus(this.context, hashMap);
                    break;
                }
                break;
            default:
                StateReporter statusChannel2 = this.holder.reporter;
                if (statusChannel2 != null) {
                    HashMap hashMap2 = this.holder.collectState();
                    statusChannel2.publishStatus(this.context, hashMap2);
                    break;
                }
                break;
        }
    }
}
