package app.garvemex

import android.view.SurfaceHolder
import app.overlay.OverlayView
import app.surface.SurfaceHolderCallback

/**
 * Creation, size changes and destruction of the surface are accepted and trigger nothing.
 */
class SurfaceCallback(overlayView: OverlayView, private val kind: Int) : SurfaceHolderCallback(overlayView) {

    override fun onSurfaceCreated(surfaceHolder: SurfaceHolder) {
    }

    override fun onSurfaceChanged(surfaceHolder: SurfaceHolder) {
    }

    override fun onSurfaceDestroyed(surfaceHolder: SurfaceHolder) {
    }
}
