/*
 * Main-thread task for a VirtualDisplayManager with two jobs chosen by mode. Mode 0 runs a
 * scheduled refresh that points the virtual display at the current surface. Any other mode, posted
 * by VirtualDisplayListener after the display changes, releases the previous surface and reports
 * the current texture id to the waiting callback once.
 */
package app.display3;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import app.garvemex.IntegerCallbackAdapter;
import app.display.SurfaceProducerWrapper;
import io.flutter.view.TextureRegistry;

public final class SurfaceTask implements Runnable {
    public final int mode;
    public final VirtualDisplayManager target;

    public SurfaceTask(VirtualDisplayManager target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {

        switch(this.mode) {
            case 0:
                // The scheduled refresh runs now, so the next request schedules another.
                this.target.refreshScheduled = false;
                VirtualDisplay virtualDisplay = this.target.virtualDisplay;
                if (virtualDisplay != null) {
                    SurfaceProducerWrapper surface = this.target.surface;
                    Surface surface2 = surface != null ? surface.getSurface() : null;
                    // With no surface wrapper the display gets a null surface and so has no output
                    // to draw into.
                    virtualDisplay.setSurface(surface2);
                }
                VirtualDisplayManager requester = this.target;
                // The refresh runs again only while an extra callback is still set.
                if (requester.getExtraCallback() != null) {
                    requester.refreshDisplay();
                }

                return;
            default:
                VirtualDisplayManager virtualDisplayManager = this.target;
                SurfaceProducerWrapper surfaceProducerWrapper = virtualDisplayManager.previousSurface;
                // The field is cleared before the release, so a second run finds null and does not
                // release the same wrapper twice.
                virtualDisplayManager.previousSurface = null;
                if (surfaceProducerWrapper != null) {
                    surfaceProducerWrapper.release();
                }
                IntegerCallbackAdapter view = (IntegerCallbackAdapter) virtualDisplayManager.getExtraCallback();
                if (view != null) {

                    // Reports the current texture id, or -1 when there is no surface.
                    SurfaceProducerWrapper currentSurface = virtualDisplayManager.surface;
                    view.invoke(currentSurface != null ? (int) ((TextureRegistry.SurfaceProducer) currentSurface.producerHolder.producer).id() : -1);
                }

                // Clearing the callback means each callback fires at most once.
                this.target.setExtraCallback(null);
        }
    }
}
