// Stand-in for Flutter's render surface: the SurfaceView inside a FlutterView.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
  public FlutterSurfaceView(Context context) {
    super(context);
  }
}
