/*
 * Runs the follow-up steps of virtual-display surface changes for a VirtualDisplayManager. Opcode
 * 0 points the display at the current surface, or at none, and calls resize again while a fallback
 * callback is still waiting. Any other opcode, which DisplayChangeListener posts after a display
 * change, releases the previous surface and gives the fallback callback the current texture id, or
 * -1.
 */
package app.garvemex;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import app.display.SurfaceProducerWrapper;

import io.flutter.view.TextureRegistry;

public final class VirtualDisplayRunnable implements Runnable {
  public final int opcode;

  public final VirtualDisplayManager owner;

  public VirtualDisplayRunnable(VirtualDisplayManager owner, int opcode) {
    this.opcode = opcode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0: {
        // The scheduled resize runs now, so the next request schedules another.
        owner.resizePending = false;
        VirtualDisplay vd = owner.virtualDisplay;
        if (vd != null) {
          SurfaceProducerWrapper wrapper = owner.currentSurface;
          Surface surface;
          if (wrapper != null) {
            surface = wrapper.getSurface();
          } else {
            surface = null;
          }
          // With no current surface, passing null detaches the display from any surface.
          vd.setSurface(surface);
        }
        if (owner.fallbackCallback != null) {
          owner.resize();
        }
        break; }
      default: {
        // previousSurface is cleared and released in every case.
        SurfaceProducerWrapper previous = owner.previousSurface;
        owner.previousSurface = null;
        if (previous != null) {
          previous.release();
        }
        IntegerCallbackAdapter callback = owner.fallbackCallback;
        if (callback != null) {
          SurfaceProducerWrapper wrapper = owner.currentSurface;
          int id;
          if (wrapper != null) {
            id = (int) ((TextureRegistry.SurfaceProducer) wrapper.producerHolder.producer).id();
          } else {
            id = -1;
          }
          // Example: a producer id of 7 reaches the callback as 7. Without a current surface the
          // callback gets -1.
          callback.invoke(id);
        }
        // The field is cleared even when it was already null, so a waiting callback is answered
        // once and resize in opcode 0 stops being repeated.
        owner.fallbackCallback = null;
        break; }
    }
  }
}
