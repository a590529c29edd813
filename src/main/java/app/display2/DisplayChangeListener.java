/*
 * Watches display events for the single VirtualDisplay owned by a VirtualDisplayManager and reacts
 * only to events for that display's id. When the display is added, the listener unregisters
 * itself, turns the display on, marks the owner invalidated, and fires then clears two one-shot
 * callbacks. When the display changes, it unregisters and schedules DisplayTask variant 1 on the
 * main thread. Removal is ignored.
 */
package app.display2;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;

import app.function.Callback;

import app.garvemex.IntegerCallbackAdapter;

import app.display.SurfaceProducerWrapper;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final VirtualDisplayManager owner;

    public DisplayChangeListener(VirtualDisplayManager virtualDisplayManager) {
        this.owner = virtualDisplayManager;
    }

    @Override
    public final void onDisplayAdded(int i) {
        Display display;
        VirtualDisplayManager virtualDisplayManager = this.owner;
        VirtualDisplay virtualDisplay = VirtualDisplayManager.getVirtualDisplay(virtualDisplayManager);
        // The display id is read fresh from the owner on each event, so a missing virtual display
        // or display also means the event is ignored.
        if (virtualDisplay != null && (display = virtualDisplay.getDisplay()) != null && i == display.getDisplayId()) {
            // Unregistering first makes this a one-shot handler: after one matching event, neither
            // this method nor onDisplayChanged runs again until the listener is registered again.
            VirtualDisplayManager.getDisplayManager(virtualDisplayManager).unregisterDisplayListener(VirtualDisplayManager.getDisplayListener(virtualDisplayManager));
            VirtualDisplay virtualDisplay2 = VirtualDisplayManager.getVirtualDisplay(virtualDisplayManager);
            if (virtualDisplay2 != null) {
                virtualDisplay2.setDisplayState(true);
            }
            VirtualDisplayManager.markInvalidated(virtualDisplayManager);
            Callback stateCallback = VirtualDisplayManager.getStateCallback(virtualDisplayManager);
            if (stateCallback != null) {
                // The state callback receives the surface's texture id narrowed to int, or -1 when
                // the owner has no surface.
                SurfaceProducerWrapper surfaceProducerWrapper = VirtualDisplayManager.getSurface(virtualDisplayManager);
                ((IntegerCallbackAdapter) stateCallback).invoke(Integer.valueOf(surfaceProducerWrapper != null ? (int) surfaceProducerWrapper.getTextureId() : -1));
            }
            // Each callback is cleared right after it is invoked, so a later match cannot fire it
            // again unless it is set anew.
            VirtualDisplayManager.clearStateCallback(virtualDisplayManager);
            Callback focusCallback = VirtualDisplayManager.getFocusCallback(virtualDisplayManager);
            if (focusCallback != null) {
                ((IntegerCallbackAdapter) focusCallback).invoke(Integer.valueOf(i));
            }
            VirtualDisplayManager.clearFocusCallback(virtualDisplayManager);
        }
    }

    @Override
    public final void onDisplayChanged(int i) {
        Display display;
        VirtualDisplayManager virtualDisplayManager = this.owner;
        VirtualDisplay virtualDisplay = VirtualDisplayManager.getVirtualDisplay(virtualDisplayManager);
        if (virtualDisplay != null && (display = virtualDisplay.getDisplay()) != null && i == display.getDisplayId()) {
            VirtualDisplayManager.getDisplayManager(virtualDisplayManager).unregisterDisplayListener(VirtualDisplayManager.getDisplayListener(virtualDisplayManager));
            // DisplayTask variant 1 runs 256 ms later on the context's main-thread handler. It
            // releases the previous surface and reports the current producer id to the attach
            // callback.
            virtualDisplayManager.getContext().getMainThreadHandler().postDelayed(new DisplayTask(virtualDisplayManager, 1), 256L);
        }
    }

    @Override
    public final void onDisplayRemoved(int i) {
    }
}
