/*
 * One-shot display listener that waits for its manager's own virtual display to be added or
 * changed. Each handler re-reads the virtual display and ignores events for other display ids,
 * then unregisters the listener, so the first matching event is the only one handled. An add turns
 * the display on and hands results to the secondary and frame callbacks. A change instead defers
 * the surface hand-over to a SurfaceTask.
 */
package app.display3;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;

import app.function.Callback;
import app.garvemex.IntegerCallbackAdapter;
import app.display.SurfaceProducerWrapper;

public final class VirtualDisplayListener implements DisplayManager.DisplayListener {
    public final VirtualDisplayManager host;

    public VirtualDisplayListener(VirtualDisplayManager host) {
        this.host = host;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        VirtualDisplayManager host = this.host;
        VirtualDisplay virtualDisplay = VirtualDisplayManager.getVirtualDisplay(host);
        // If there is no virtual display, or its Display is not available yet, the event is
        // ignored and the listener stays registered.
        if (virtualDisplay == null) {
        } else {
            Display display = virtualDisplay.getDisplay();
            if (display == null) {
            } else if (displayId != display.getDisplayId()) {
            } else {
                // Unregistering first keeps a later added or changed event for this display from
                // running the hand-over a second time.
                VirtualDisplayManager.getDisplayManager(host).unregisterDisplayListener(VirtualDisplayManager.getDisplayListener(host));
                VirtualDisplay virtualDisplay2 = VirtualDisplayManager.getVirtualDisplay(host);
                if (virtualDisplay2 != null) {
                    virtualDisplay2.setDisplayState(true);
                }

                VirtualDisplayManager.markSurfaceReleased(host);
                Callback secondaryCallback = VirtualDisplayManager.getSecondaryCallback(host);
                if (secondaryCallback != null) {
                    SurfaceProducerWrapper surfaceProducerWrapper = VirtualDisplayManager.getSurface(host);
                    ((IntegerCallbackAdapter)secondaryCallback).invoke(surfaceProducerWrapper != null ? ((int)surfaceProducerWrapper.getTextureId()) : -1);
                }

                VirtualDisplayManager.clearSecondaryCallback(host);
                Callback frameCallback = VirtualDisplayManager.getFrameCallback(host);
                if (frameCallback != null) {
                    ((IntegerCallbackAdapter)frameCallback).invoke(displayId);
                }

                VirtualDisplayManager.clearFrameCallback(host);
            }
        }
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        VirtualDisplayManager host = this.host;
        VirtualDisplay virtualDisplay = VirtualDisplayManager.getVirtualDisplay(host);
        if (virtualDisplay == null) {
        } else {
            Display display = virtualDisplay.getDisplay();
            if (display == null) {
            } else if (displayId != display.getDisplayId()) {
            } else {
                VirtualDisplayManager.getDisplayManager(host).unregisterDisplayListener(VirtualDisplayManager.getDisplayListener(host));
                // Mode 1 selects SurfaceTask's release-and-report branch, which runs 256 ms later
                // on the main thread.
                host.getContext().getMainThreadHandler().postDelayed(new SurfaceTask(host, 1), 256L);
            }
        }
    }

    /**
     * Removal events are ignored.
     */
    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
