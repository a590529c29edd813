/*
 * Ties an AppSurfaceView's virtual display to the life of its surface. The first surface creation
 * builds the display. If that succeeds, it notifies the pending texture callback once and then the
 * view callback. Later creations only reparent the mirrored layer under the new surface control.
 * Every creation then turns the display on and updates its location, resizes follow surface size
 * changes, and destruction turns the display off but keeps it.
 */
package app.display3;

import android.hardware.display.VirtualDisplay;
import android.view.SurfaceHolder;

import app.function.LaunchListener;
import app.display.DisplayAttachCallback;

public final class VirtualDisplaySurfaceCallback implements SurfaceHolder.Callback {
    public final AppSurfaceView host;

    public VirtualDisplaySurfaceCallback(AppSurfaceView host) {
        this.host = host;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppSurfaceView host = this.host;
        VirtualDisplay virtualDisplay = AppSurfaceView.getVirtualDisplay(host);
        if (virtualDisplay != null) {
            // The display takes the surface's new pixel size and the view's scaled density, so its
            // content matches the size actually shown.
            virtualDisplay.resize(width, height, host.getScaledDisplayDensity());
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        AppSurfaceView host = this.host;
        if (AppSurfaceView.getVirtualDisplay(host) == null) {
            host.createDisplay();
            // createDisplay can leave no display; then neither callback runs and the pending
            // texture callback is kept for a later attempt.
            if (AppSurfaceView.getVirtualDisplay(host) != null) {
                LaunchListener viewCallback = host.getPendingTexture();
                if (viewCallback != null) {
                    Integer viewId = host.getViewId();
                    ((DisplayAttachCallback)viewCallback).invoke(viewId, host.getTextureId(), host);
                }
                // The pending texture callback is cleared after its call so it fires only once.
                host.setPendingTexture(null);
                LaunchListener viewCallbackField = host.getViewCallback();
                if (viewCallbackField != null) {
                    Integer viewId2 = host.getViewId();
                    viewCallbackField.invoke(viewId2, host.getDisplayId(), host.getCurrentRoute());
                }
            }
        }
        else {
            // The display already exists: move its surface under the new surface control.
            host.getTransaction().reparent(host.getMirrorControl(), host.getSurfaceControl()).apply();
        }

        VirtualDisplay virtualDisplay = AppSurfaceView.getVirtualDisplay(host);
        if (virtualDisplay != null) {
            virtualDisplay.setDisplayState(true);
        }

        host.updateDisplayLocation();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        VirtualDisplay virtualDisplay = AppSurfaceView.getVirtualDisplay(this.host);
        if (virtualDisplay != null) {
            // The display is only turned off, not released, so the next surfaceCreated takes the
            // reparent path instead of creating a display.
            virtualDisplay.setDisplayState(false);
        }
    }
}
