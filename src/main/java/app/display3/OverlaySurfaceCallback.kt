/*
 * Configures an overlay view's surface. Non-opaque views get a transparent pixel format and
 * media-overlay Z order, and every surface change re-flags the view's surface control as an
 * overlay in a new transaction.
 */
package app.display3

import android.graphics.PixelFormat
import android.view.SurfaceControl
import android.view.SurfaceHolder
import app.surface.SurfaceHolderCallback
import app.widget.OverlayView

class OverlaySurfaceCallback(view: OverlayView, opaque: Boolean) :
    SurfaceHolderCallback(view) {

    init {
        if (!opaque) {
            view.holder.setFormat(PixelFormat.TRANSPARENT)
            view.setZOrderMediaOverlay(true)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}

    override fun surfaceChanged(holder: SurfaceHolder) {
        SurfaceControl.Transaction()
            .setTrustedOverlay(view.getSurfaceControl(), true)
            .apply()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
