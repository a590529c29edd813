/*
 * Connects an AppView's SurfaceHolder lifecycle to its VirtualDisplay. On the first surface
 * creation it builds the display and fires the attach and launch callbacks. On later creations it
 * moves the existing mirror layer onto the new surface. A surface size change resizes the display.
 * Destroying the surface only turns the display off and reports the view, so the display survives
 * to be reused.
 */
package app.display2;

import android.hardware.display.VirtualDisplay;
import android.view.SurfaceHolder;
import android.view.SurfaceSession;

import app.display.DisplayAttachCallback;

import app.function.LaunchListener;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final AppView owner;

    public SurfaceCallback(AppView g) {
        this.owner = g;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        AppView s = this.owner;
        VirtualDisplay virtualDisplay = AppView.getVirtualDisplay(s);
        if (virtualDisplay != null) {
            // i2 and i3 are the new width and height, the format argument i is ignored, and the
            // density comes from the AppView.
            virtualDisplay.resize(i2, i3, AppView.getAppDensity(s));
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        AppView s = this.owner;
        // A null display means this is the first creation; otherwise the display already exists
        // and only needs reattaching.
        if (AppView.getVirtualDisplay(s) == null) {
            s.createDisplay(new SurfaceSession());
            // createDisplay can leave the display null, and in that case neither callback fires.
            if (AppView.getVirtualDisplay(s) != null) {
                LaunchListener launchListener = AppView.getAttachCallback(s);
                if (launchListener != null) {
                    Integer viewId = s.getViewId();
                    Integer textureId = s.getTextureId();
                    ((DisplayAttachCallback) launchListener).invoke(viewId, textureId, s);
                }
                // The attach callback is cleared after use so it fires only for the first
                // successful creation; the launch listener is left in place.
                AppView.clearAttachCallback(s);
                LaunchListener launchListener2 = AppView.getLaunchListener(s);
                if (launchListener2 != null) {
                    launchListener2.invoke(s.getViewId(), s.getDisplayId(), AppView.getTitle(s));
                }
            }
        } else {
            // Reparenting the mirror control under the view's new SurfaceControl and applying the
            // transaction shows the existing display's content again.
            AppView.getTransaction(s).reparent(AppView.getMirrorControl(s), s.getSurfaceControl()).apply();
        }
        VirtualDisplay virtualDisplay = AppView.getVirtualDisplay(s);
        if (virtualDisplay != null) {
            // Both paths turn the display on before the window location is updated.
            virtualDisplay.setDisplayState(true);
        }
        s.updateWindowLocation();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        AppView s = this.owner;
        VirtualDisplay virtualDisplay = AppView.getVirtualDisplay(s);
        if (virtualDisplay != null) {
            // The display is turned off but not released, which lets the next surfaceCreated take
            // the reparent path.
            virtualDisplay.setDisplayState(false);
        }
        s.reportActivityView();
    }
}
