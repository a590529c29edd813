/*
 * Tethering start callback that turns the result into a Boolean for the HotspotController's state
 * listener: TRUE when tethering starts, FALSE when it fails. A failure is logged with its error
 * code even when no listener is set.
 */
package app.display3;

import android.net.TetheringManager;
import android.util.Log;

import app.function.Callback;
import app.installer.ValueHandler;

public final class HotspotTetheringCallback implements TetheringManager.StartTetheringCallback {
    public final HotspotController manager;

    public HotspotTetheringCallback(HotspotController manager) {
        this.manager = manager;
    }

    @Override
    public final void onTetheringFailed(int error) {
        TetheringManager.StartTetheringCallback.super.onTetheringFailed(error);
        Log.e("HotspotManager", "Tethering failed: " + error);
        // The listener is read on each call, so whichever listener is set when the result arrives
        // is the one notified; if none is set, the result is dropped.
        Callback stateListener = HotspotController.getStateListener(this.manager);
        if (stateListener != null) {
            ((ValueHandler)stateListener).invoke(Boolean.FALSE);
        }
    }

    @Override
    public final void onTetheringStarted() {
        TetheringManager.StartTetheringCallback.super.onTetheringStarted();
        Callback stateListener = HotspotController.getStateListener(this.manager);
        if (stateListener != null) {
            ((ValueHandler)stateListener).invoke(Boolean.TRUE);
        }
    }
}
