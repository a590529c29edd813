/*
 * Telephony listener that, on each display-info change, posts a state report for the holder onto
 * the activity's main thread.
 */
package app.display3;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import app.descriptor.ActivityHolder;

public final class DisplayInfoListener extends PhoneStateListener {
    public final ActivityHolder target;

    public DisplayInfoListener(ActivityHolder target) {
        super();
        this.target = target;
    }

    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        super.onDisplayInfoChanged(telephonyDisplayInfo);
        ActivityHolder holder = this.target;
        // Mode 2 falls to MainActivityTask's default branch, which collects and sends the holder's
        // state.
        holder.activity.getMainThreadHandler().post(new MainActivityTask(holder, 2));
    }
}
