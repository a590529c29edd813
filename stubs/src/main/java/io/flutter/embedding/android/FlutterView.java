// Stand-in for Flutter's FlutterView: a FrameLayout holding the render surface, whose touches go
// through its private AndroidTouchProcessor.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
  private final AndroidTouchProcessor androidTouchProcessor = new AndroidTouchProcessor();

  public FlutterView(Context context, FlutterSurfaceView renderSurface) {
    super(context);
    addView(renderSurface);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return androidTouchProcessor.onTouchEvent(event);
  }
}
