/*
 * Subclasses still implement surfaceCreated and surfaceDestroyed, along with the one-argument
 * surfaceChanged, which is all a size change reaches.
 */
package app.surface

import android.view.SurfaceHolder
import app.widget.OverlayView

/**
 * Follows the surface of an OverlayView. A size change is passed on without its format and size,
 * which the overlays don't use.
 */
abstract class SurfaceHolderCallback(val view: OverlayView) : SurfaceHolder.Callback {
    abstract fun surfaceChanged(holder: SurfaceHolder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
        surfaceChanged(holder)
}
