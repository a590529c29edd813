/*
 * Watches display events for VirtualDisplayManager and acts only on the id of the manager's own
 * virtual display. When that display is added, it turns the display on, marks a resize as needed,
 * then fires the waiting secondary callback with the texture id and the primary callback with the
 * display id. When that display changes, it schedules a kind-1 DisplayRunnable on the main thread.
 * Both handled events first unregister the manager's display listener, so one registration serves
 * a single add or change.
 */
package app.garvemex.system;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;

import app.garvemex.IntegerCallbackAdapter;
import app.display.SurfaceProducerWrapper;
import app.function.Callback;

public final class DisplayWatcher implements DisplayManager.DisplayListener {
    public final VirtualDisplayManager owner;

    public DisplayWatcher(VirtualDisplayManager virtualDisplayManager) {
        this.owner = virtualDisplayManager;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
        VirtualDisplay virtualDisplay = this.owner.display;
        Display display = virtualDisplay != null ? virtualDisplay.getDisplay() : null;
        // Events for other displays, or events that arrive before the virtual display exists, are
        // ignored.
        if (display != null && displayId == display.getDisplayId()) {
            this.owner.displayManager.unregisterDisplayListener(this.owner.displayListener);
            VirtualDisplay virtualDisplay2 = this.owner.display;
            if (virtualDisplay2 != null) {
                virtualDisplay2.setDisplayState(true);
            }
            VirtualDisplayManager.markResizeNeeded(this.owner);
            Callback secondary = this.owner.secondaryCallback;
            if (secondary != null) {
                SurfaceProducerWrapper surfaceProducerWrapper = this.owner.currentSurface;
                // -1 stands for no current surface.
                int textureId = surfaceProducerWrapper != null ? (int) surfaceProducerWrapper.getTextureId() : -1;
                ((IntegerCallbackAdapter) secondary).invoke(Integer.valueOf(textureId));
            }
            // Callbacks are cleared after firing, so a later event cannot deliver them twice.
            this.owner.secondaryCallback = null;
            VirtualDisplayManager virtualDisplayManager = this.owner;
            Callback callback = virtualDisplayManager.primaryCallback;
            if (callback != null) {
                ((IntegerCallbackAdapter) callback).invoke(Integer.valueOf(displayId));
            }
            this.owner.primaryCallback = null;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        VirtualDisplay virtualDisplay = this.owner.display;
        Display display = virtualDisplay != null ? virtualDisplay.getDisplay() : null;
        if (display != null && displayId == display.getDisplayId()) {
            this.owner.displayManager.unregisterDisplayListener(this.owner.displayListener);
            // Posting to the main thread keeps DisplayRunnable's field updates on the thread that
            // runs the manager's other main-thread work.
            this.owner.getContext().getMainThreadHandler().postDelayed(new DisplayRunnable(this.owner, 1), 256L);
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
    }
}
