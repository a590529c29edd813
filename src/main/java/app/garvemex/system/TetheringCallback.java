package app.garvemex.system;

import android.net.TetheringManager;
import android.util.Log;

import app.installer.ValueHandler;
import app.function.Callback;

/**
 * Turns the tethering start outcome into a Boolean for the manager's result callback.
 */
public final class TetheringCallback implements TetheringManager.StartTetheringCallback {
    public final HotspotManager manager;

    public TetheringCallback(HotspotManager hotspotManager) {
        this.manager = hotspotManager;
    }

    @Override // android.net.TetheringManager.StartTetheringCallback
    public final void onTetheringFailed(int error) {
        TetheringManager.StartTetheringCallback.super.onTetheringFailed(error);
        // Failures are logged with their error code even when no callback is set.
        Log.e("HotspotManager", "Tethering failed: " + error);
        Callback callback = HotspotManager.getResultCallback(this.manager);
        // The result is dropped when no callback is set.
        if (callback != null) {
            ((ValueHandler) callback).invoke(Boolean.FALSE);
        }
    }

    @Override // android.net.TetheringManager.StartTetheringCallback
    public final void onTetheringStarted() {
        TetheringManager.StartTetheringCallback.super.onTetheringStarted();
        Callback callback = HotspotManager.getResultCallback(this.manager);
        if (callback != null) {
            ((ValueHandler) callback).invoke(Boolean.TRUE);
        }
    }
}
