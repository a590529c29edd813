/*
 * A Runnable that carries out one of two deferred steps for a VirtualDisplayManager, reading and
 * writing the owner's fields directly. Variant 0 clears the owner's scheduled flag, points the
 * virtual display at the current surface, and resizes while an attach callback is pending. Any
 * other variant releases the previous surface and fires the pending attach callback once, then
 * clears it. DisplayChangeListener posts variant 1.
 */
package app.display2;

import android.hardware.display.VirtualDisplay;

import app.garvemex.IntegerCallbackAdapter;

import app.display.SurfaceProducerWrapper;

import io.flutter.view.TextureRegistry.SurfaceProducer;

public final class DisplayTask implements Runnable {
    public final int variant;
    public final VirtualDisplayManager owner;

    public DisplayTask(VirtualDisplayManager virtualDisplayManager, int variant) {
        this.variant = variant;
        this.owner = virtualDisplayManager;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                // The scheduled task runs now, so the next request schedules another.
                this.owner.scheduled = false;
                VirtualDisplay virtualDisplay = this.owner.virtualDisplay;
                if (virtualDisplay != null) {
                    SurfaceProducerWrapper surfaceProducerWrapper = this.owner.surface;
                    // A missing wrapper passes a null surface, which detaches the display from any
                    // surface.
                    virtualDisplay.setSurface(surfaceProducerWrapper != null ? surfaceProducerWrapper.getSurface() : null);
                }
                // Resize runs only while an attach callback is still pending.
                if (this.owner.attachCallback != null) {
                    this.owner.resize();
                    return;
                }
                return;
            default:
                SurfaceProducerWrapper surfaceProducerWrapper2 = this.owner.previousSurface;
                // The field is cleared before release, so the owner never holds a released
                // wrapper.
                this.owner.previousSurface = null;
                if (surfaceProducerWrapper2 != null) {
                    surfaceProducerWrapper2.release();
                }
                IntegerCallbackAdapter integerCallbackAdapter = this.owner.attachCallback;
                if (integerCallbackAdapter != null) {
                    SurfaceProducerWrapper surfaceProducerWrapper3 = this.owner.surface;
                    // Reports the producer id narrowed to int, or -1 when there is no surface.
                    integerCallbackAdapter.invoke(Integer.valueOf(surfaceProducerWrapper3 != null ? (int) ((SurfaceProducer) surfaceProducerWrapper3.producerHolder.producer).id() : -1));
                }
                // The callback is cleared even when it was null, so each pending attach callback
                // fires only once.
                this.owner.attachCallback = null;
                return;
        }
    }
}
