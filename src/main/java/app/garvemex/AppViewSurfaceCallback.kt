/*
 * Binds an AppView's virtual display to the lifecycle of its SurfaceHolder surface. The first
 * surfaceCreated creates the display and runs the one-shot renderer and the launch listener. Later
 * creations reattach the kept display, surfaceChanged resizes it with the view's scaled density,
 * and surfaceDestroyed switches it off and detaches it. The display therefore outlives its
 * surfaces, and the launch listener fires only in the call that first makes a display.
 */
package app.garvemex

import android.view.SurfaceHolder

class AppViewSurfaceCallback(private val host: AppView) : SurfaceHolder.Callback {

    /**
     * The first surface creates the display bound to it, then runs any queued renderer and the
     * launch listener. Later surfaces are only swapped in.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (host.virtualDisplay == null) {
            host.createDisplay(holder.getSurface())
            // createDisplay may leave virtualDisplay null; then no renderer or listener runs, and
            // the next surfaceCreated tries again from the first branch.
            if (host.virtualDisplay != null) {
                val pendingRenderer = host.pendingRenderer
                if (pendingRenderer != null) {
                    pendingRenderer.invoke(
                        host.getViewId(), 
                        host.getTextureId(), 
                        host
                    )
                }
                // Cleared even when nothing was queued, so a queued renderer runs at most once.
                host.clearPendingRenderer()
                host.viewCallback?.invoke(
                    host.getViewId(), 
                    host.getDisplayId(), 
                    host.viewName
                )
            }
        } else {
            val display = host.virtualDisplay
            if (display != null) {
                display.setSurface(holder.getSurface())
            }
        }
        // Runs on both paths, undoing the off state left by surfaceDestroyed.
        val display2 = host.virtualDisplay
        if (display2 != null) {
            display2.setDisplayState(true)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val display = host.virtualDisplay
        if (display != null) {
            // Width and height come from the surface; before a display exists, the change is
            // ignored.
            display.resize(width, height, host.getScaledDisplayDensity())
        }
    }

    /**
     * The display is turned off before its surface is detached. The display itself is kept so the
     * next surfaceCreated can reuse it.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        val display = host.virtualDisplay
        if (display != null) {
            display.setDisplayState(false)
        }
        val display2 = host.virtualDisplay
        if (display2 != null) {
            display2.setSurface(null)
        }
    }
}
