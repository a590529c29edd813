package app.support

import android.view.SurfaceView

/**
 * Holds Flutter's render SurfaceView, handed over when Flutter creates it, so that
 * VirtualDisplayController can add its app views to the FlutterView around it and take them out
 * again.
 */
class SurfaceHolderCallback(val surfaceView: SurfaceView)
