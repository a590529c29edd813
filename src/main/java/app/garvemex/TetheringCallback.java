/*
 * Receives the result of a TetheringManager.startTethering request and turns it into a single
 * Boolean for the controller's stateListener. The listener field is read when the callback fires,
 * not at construction. A listener set or cleared after the start request therefore still decides
 * where the outcome goes.
 */
package app.garvemex;

import android.net.TetheringManager;
import android.util.Log;

import app.installer.ValueHandler;

/**
 * Reports the outcome of a tethering start to TetheringController's state listener: TRUE when
 * started, FALSE when failed.
 */
public final class TetheringCallback implements TetheringManager.StartTetheringCallback {
    public final TetheringController controller;

    public TetheringCallback(TetheringController controller) {
        this.controller = controller;
    }

    @Override
    public final void onTetheringFailed(int error) {
        // The interface's default method runs first, with the error code passed on unchanged,
        // before logging and reporting.
        TetheringManager.StartTetheringCallback.super.onTetheringFailed(error);
        // The error code is only logged. The listener receives nothing but FALSE.
        Log.e("HotspotManager", "Tethering failed: " + error);
        ValueHandler stateListener = this.controller.stateListener;
        // With no listener set, the outcome is dropped.
        if (stateListener != null) {
            stateListener.invoke(Boolean.FALSE);
        }
    }

    @Override
    public final void onTetheringStarted() {
        TetheringManager.StartTetheringCallback.super.onTetheringStarted();
        ValueHandler stateListener = this.controller.stateListener;
        if (stateListener != null) {
            stateListener.invoke(Boolean.TRUE);
        }
    }
}
