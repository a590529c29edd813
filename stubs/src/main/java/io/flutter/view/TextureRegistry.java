// Stand-in for Flutter's TextureRegistry: textures that Android draws into and Flutter composes.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
  SurfaceProducer createSurfaceProducer();

  interface SurfaceProducer {
    long id();

    Surface getSurface();

    void setSize(int width, int height);

    int getWidth();

    int getHeight();

    void release();
  }
}
