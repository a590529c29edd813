/*
 * Watches display events for a VirtualDisplayManager's virtual display and ignores events for any
 * other display id. When that display is added, the listener unregisters itself, turns the display
 * on, marks the surface dirty, sends the texture id to the active callback and the display id to
 * the pending callback, and clears both callbacks. When the display changes, the listener
 * unregisters itself and posts VirtualDisplayRunnable opcode 1 to the main thread 256 ms later.
 */
package app.garvemex;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;

import app.display.SurfaceProducerWrapper;
import app.function.Callback;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
  public final VirtualDisplayManager owner;

  public DisplayChangeListener(VirtualDisplayManager owner) {
    this.owner = owner;
  }

  @Override
  public final void onDisplayAdded(int displayId) {
    VirtualDisplay vd = VirtualDisplayManager.getVirtualDisplay(owner);
    if (vd != null) {
      Display d = vd.getDisplay();
      // The listener receives events for every display, so only the manager's own display id is
      // handled. A virtual display whose getDisplay returns null is skipped.
      if (d != null && displayId == d.getDisplayId()) {
        // Unregistering first makes this a one-time reaction. Later adds or changes are not seen
        // until the listener is registered again.
        VirtualDisplayManager.getDisplayManager(owner).unregisterDisplayListener(VirtualDisplayManager.getDisplayListener(owner));
        VirtualDisplay vd2 = VirtualDisplayManager.getVirtualDisplay(owner);
        if (vd2 != null) {
          vd2.setDisplayState(true);
        }
        VirtualDisplayManager.markSurfaceDirty(owner);
        Callback callback = VirtualDisplayManager.getActiveCallback(owner);
        int id;
        if (callback != null) {
          SurfaceProducerWrapper producer = VirtualDisplayManager.getCurrentSurface(owner);
          if (producer != null) {
            id = (int) producer.getTextureId();
          } else {
            // The active callback still fires without a current surface and receives -1.
            id = -1;
          }
          ((IntegerCallbackAdapter) callback).invoke(Integer.valueOf(id));
        }
        // Both callbacks are cleared after use, so they are not invoked again from here.
        VirtualDisplayManager.clearActiveCallback(owner);
        Callback cb = VirtualDisplayManager.getPendingCallback(owner);
        if (cb != null) {
          ((IntegerCallbackAdapter) cb).invoke(displayId);
        }
        VirtualDisplayManager.clearPendingCallback(owner);
      }
    }
  }

  @Override
  public final void onDisplayChanged(int displayId) {
    VirtualDisplay vd = VirtualDisplayManager.getVirtualDisplay(owner);
    if (vd != null) {
      Display d = vd.getDisplay();
      if (d != null && displayId == d.getDisplayId()) {
        DisplayManager dm = VirtualDisplayManager.getDisplayManager(owner);
        dm.unregisterDisplayListener(VirtualDisplayManager.getDisplayListener(owner));
        // The follow-up work runs 256 ms later on the main thread, not inside this callback.
        owner.getContext().getMainThreadHandler().postDelayed(new VirtualDisplayRunnable(owner, 1), 256);
      }
    }
  }

  @Override
  public final void onDisplayRemoved(int displayId) {
  }
}
