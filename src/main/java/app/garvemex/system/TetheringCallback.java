/*
 * Relays the outcome of a tethering start request to HotspotManager's result callback: TRUE on
 * start, or FALSE on failure after logging the error code.
 */
package app.garvemex.system;

import android.net.TetheringManager;
import android.util.Log;

import app.installer.ValueHandler;

public final class TetheringCallback implements TetheringManager.StartTetheringCallback {
    public final HotspotManager manager;

    public TetheringCallback(HotspotManager hotspotManager) {
        this.manager = hotspotManager;
    }

    @Override // android.net.TetheringManager.StartTetheringCallback
    public final void onTetheringFailed(int error) {
        TetheringManager.StartTetheringCallback.super.onTetheringFailed(error);
        Log.e("HotspotManager", "Tethering failed: " + error);
        // The callback is read when the event arrives, so whichever callback is set at that moment
        // gets the result; if none is set, failure is only logged.
        ValueHandler callback = HotspotManager.getResultCallback(this.manager);
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
    }

    @Override // android.net.TetheringManager.StartTetheringCallback
    public final void onTetheringStarted() {
        // With no callback set, a successful start is not reported anywhere.
        TetheringManager.StartTetheringCallback.super.onTetheringStarted();
        ValueHandler callback = HotspotManager.getResultCallback(this.manager);
        if (callback != null) {
            callback.invoke(Boolean.TRUE);
        }
    }
}
