/*
 * Reacts to telephony display-info changes by posting a state report through
 * ActivityCallbackRunnable to the main thread of the holder's activity. The report is made only if
 * the holder has a reporter.
 */
package app.garvemex;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;

import app.descriptor.ActivityHolder;

public final class DisplayInfoListener extends PhoneStateListener {
  public final ActivityHolder owner;

  public DisplayInfoListener(ActivityHolder owner) {
    this.owner = owner;
  }

  @Override
  public final void onDisplayInfoChanged(TelephonyDisplayInfo info) {
    super.onDisplayInfoChanged(info);
    Context context = owner.activity;
    Handler h = context.getMainThreadHandler();
    // Opcode 2 takes the default branch, which runs the same report as the other opcodes.
    h.post(new ActivityCallbackRunnable(owner, 2));
  }
}
