/*
 * Main-thread task for VirtualDisplayManager that reads and writes the manager's fields directly.
 * Kind 0 applies a scheduled surface update, and kind 1 or any other value finishes a display
 * change by releasing the old surface and reporting the new texture id. DisplayWatcher posts kind
 * 1 to the main thread handler after the display changes.
 */
package app.garvemex.system;

import android.hardware.display.VirtualDisplay;

import app.garvemex.IntegerCallbackAdapter;
import app.display.SurfaceProducerWrapper;
import io.flutter.view.TextureRegistry;

public final class DisplayRunnable implements Runnable {
    public final int kind;
    public final VirtualDisplayManager owner;

    public DisplayRunnable(VirtualDisplayManager virtualDisplayManager, int kind) {
        this.kind = kind;
        this.owner = virtualDisplayManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The scheduled update runs now, so the next request schedules another.
                this.owner.updatePending = false;
                VirtualDisplay virtualDisplay = this.owner.display;
                if (virtualDisplay != null) {
                    VirtualDisplayManager virtualDisplayManager = this.owner;
                    SurfaceProducerWrapper surfaceProducerWrapper = virtualDisplayManager.currentSurface;
                    // With no current surface, null is set and the display has nowhere to render.
                    virtualDisplay.setSurface(surfaceProducerWrapper != null ? surfaceProducerWrapper.getSurface() : null);
                }
                // updateDisplaySize runs only while a tertiary callback is waiting for its texture
                // id.
                if (this.owner.tertiaryCallback != null) {
                    this.owner.updateDisplaySize();
                    return;
                }
                return;
            default:
                SurfaceProducerWrapper surfaceProducerWrapper2 = this.owner.previousSurface;
                // The field is cleared before the release, so it never keeps a wrapper that has
                // already been released.
                this.owner.previousSurface = null;
                if (surfaceProducerWrapper2 != null) {
                    surfaceProducerWrapper2.release();
                }
                IntegerCallbackAdapter integerCallbackAdapter = this.owner.tertiaryCallback;
                if (integerCallbackAdapter != null) {
                    SurfaceProducerWrapper surfaceProducerWrapper3 = this.owner.currentSurface;
                    // -1 means no current surface; the producer's long id is narrowed to int.
                    int textureId = surfaceProducerWrapper3 != null ? (int) ((TextureRegistry.SurfaceProducer) surfaceProducerWrapper3.producerHolder.producer).id() : -1;
                    integerCallbackAdapter.invoke(Integer.valueOf(textureId));
                }
                // Cleared whether or not it was set, so each callback fires at most once.
                this.owner.tertiaryCallback = null;
                return;
        }
    }
}
