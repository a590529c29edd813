/*
 * On a change in telephony display info, posts a state report to the activity's main thread, so
 * the report runs there and not on the listener's thread.
 */
package app.garvemex.system;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import app.descriptor.ActivityHolder;

public final class DisplayInfoListener extends PhoneStateListener {
    public final ActivityHolder holder;

    public DisplayInfoListener(ActivityHolder activityHolder) {
        this.holder = activityHolder;
    }

    @Override // android.telephony.PhoneStateListener
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        // Kind 2 falls into MainActivityRunnable's default branch.
        this.holder.activity.getMainThreadHandler().post(new MainActivityRunnable(this.holder, 2));
    }
}
