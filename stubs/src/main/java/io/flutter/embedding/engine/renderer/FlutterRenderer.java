// Stand-in for Flutter's renderer: each SurfaceProducer is a SurfaceTexture-backed Surface with
// its own texture id, as the engine would hand out.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;

public final class FlutterRenderer implements TextureRegistry {
  private long nextTextureId = 0;

  @Override
  public SurfaceProducer createSurfaceProducer() {
    return new TextureSurfaceProducer(nextTextureId++);
  }

  private static final class TextureSurfaceProducer implements SurfaceProducer {
    private final long id;
    private SurfaceTexture texture;
    private Surface surface;
    private int width;
    private int height;

    TextureSurfaceProducer(long id) {
      this.id = id;
      // This stub uses the id as the GL texture name; Flutter's engine gives the SurfaceTexture
      // its own texture and may back a producer with an ImageReader instead.
      texture = new SurfaceTexture((int) id);
      surface = new Surface(texture);
    }

    @Override
    public long id() {
      return id;
    }

    @Override
    public Surface getSurface() {
      return surface;
    }

    @Override
    public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      texture.setDefaultBufferSize(width, height);
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public void release() {
      if (surface != null) {
        // Flutter's producer also unregisters its texture from the engine on release; this stub
        // only frees the surface and texture.
        surface.release();
        texture.release();
        surface = null;
      }
    }
  }
}
