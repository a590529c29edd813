package app.widget

import android.content.Context
import android.view.SurfaceView

/**
 * A SurfaceView drawn over other content; its SurfaceHolderCallback sets it up.
 */
class OverlayView(context: Context) : SurfaceView(context)
