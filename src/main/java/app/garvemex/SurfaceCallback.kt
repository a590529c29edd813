/*
 * Binds a surface holder callback to an overlay view, overriding the create, change and destroy
 * hooks with empty bodies that ignore every surface event.
 */
package app.garvemex

import android.view.SurfaceHolder
import app.widget.OverlayView
import app.surface.SurfaceHolderCallback

class SurfaceCallback(overlayView: OverlayView, private val kind: Int) : SurfaceHolderCallback(overlayView) {

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder) {
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
    }
}
