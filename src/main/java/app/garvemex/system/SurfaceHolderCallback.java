/*
 * Ties an AppView's virtual display to the life of the view's surface. On the first creation it
 * builds the display from a new SurfaceSession and fires the waiting attach and input callbacks
 * once. On later creations it reparents the existing surface control under the view's new one. The
 * display is turned on when a surface exists, turned off when it is destroyed, and resized to
 * match every surface change.
 */
package app.garvemex.system;

import android.hardware.display.VirtualDisplay;
import android.view.SurfaceHolder;
import android.view.SurfaceSession;

import app.display.DisplayAttachCallback;
import app.function.LaunchListener;

public final class SurfaceHolderCallback implements SurfaceHolder.Callback {
    public final AppView owner;

    public SurfaceHolderCallback(AppView appView) {
        this.owner = appView;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        VirtualDisplay virtualDisplay = this.owner.virtualDisplay;
        if (virtualDisplay != null) {
            // Density comes from the view on each change; before a display exists, size changes
            // are ignored.
            virtualDisplay.resize(width, height, AppView.getDensityDpi(this.owner));
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
        if (this.owner.virtualDisplay == null) {
            AppView.initVirtualDisplayFrom(this.owner, new SurfaceSession());
            // If the display could not be built, the pending callbacks stay set and can fire on a
            // later surfaceCreated.
            if (this.owner.virtualDisplay != null) {
                LaunchListener launchListener = this.owner.pendingTarget;
                if (launchListener != null) {
                    ((DisplayAttachCallback) launchListener).invoke(this.owner.getViewId(), this.owner.getTextureId(), this.owner);
                }
                this.owner.pendingTarget = null;
                LaunchListener launchListener2 = this.owner.inputCallback;
                if (launchListener2 != null) {
                    // Passes the new display id together with the package waiting to launch.
                    launchListener2.invoke(this.owner.getViewId(), this.owner.getDisplayId(), this.owner.pendingPackage);
                }
                this.owner.inputCallback = null;
                this.owner.pendingPackage = null;
            }
        } else {
            // apply() commits the reparent, so content from the existing display shows in the new
            // surface.
            this.owner.getTransaction().reparent(this.owner.surfaceControl, this.owner.getSurfaceControl()).apply();
        }
        VirtualDisplay virtualDisplay = this.owner.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.setDisplayState(true);
        }
        // Runs on both creation paths, so the stored location follows the new surface.
        AppView.refreshLocation(this.owner);
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
        VirtualDisplay virtualDisplay = this.owner.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.setDisplayState(false);
        }
        // The display is already off by the time the view is reported.
        AppView.reportActivityViewOf(this.owner);
    }
}
