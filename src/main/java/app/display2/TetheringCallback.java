/*
 * Forwards the outcome of a tethering start request to the HotspotController's active listener:
 * FALSE on failure, which is also logged, and TRUE on success.
 */
package app.display2;

import android.net.ConnectivityManager;
import android.util.Log;

import app.installer.ValueHandler;

import app.function.Callback;

public final class TetheringCallback extends ConnectivityManager.OnStartTetheringCallback {
    public final HotspotController owner;

    public TetheringCallback(HotspotController controller) {
        this.owner = controller;
    }

    @Override
    public final void onTetheringFailed() {
        super.onTetheringFailed();
        Log.e("HotspotManager", "Tethering failed");
        // The listener is fetched at callback time, so the one active when tethering finishes is
        // notified; if none is active, nothing is notified.
        Callback listener = HotspotController.getActiveListener(this.owner);
        if (listener != null) {
            ((ValueHandler) listener).invoke(Boolean.FALSE);
        }
    }

    @Override
    public final void onTetheringStarted() {
        super.onTetheringStarted();
        Callback listener = HotspotController.getActiveListener(this.owner);
        if (listener != null) {
            ((ValueHandler) listener).invoke(Boolean.TRUE);
        }
    }
}
