// Stand-in for the Flutter engine: holds the in-process messenger and the texture renderer.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final FlutterRenderer renderer = new FlutterRenderer();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public FlutterRenderer getRenderer() {
    return renderer;
  }
}
