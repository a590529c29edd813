// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program, not served): an
// Activity that is a LifecycleOwner, makes the engine, lets the subclass configure it, and shows a
// FlutterView whose render surface is a FlutterSurfaceView.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
  private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    // This stub always makes a new engine with no context, unlike Flutter's activity, which can
    // reuse a cached engine named by getCachedEngineId.
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
    FlutterSurfaceView surfaceView = new FlutterSurfaceView(this);
    onFlutterSurfaceViewCreated(surfaceView);
    setContentView(new FlutterView(this, surfaceView));
  }

  /** Called once the engine exists, before any view is made. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  /** Called when the surface Flutter renders into has been made. */
  public void onFlutterSurfaceViewCreated(FlutterSurfaceView flutterSurfaceView) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  @Override
  protected void onStart() {
    super.onStart();
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
  }

  @Override
  protected void onPause() {
    // Only the Lifecycle hears the pause here; Flutter's activity also tells the engine through
    // its lifecycle channel that the app is inactive.
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    super.onPause();
  }

  @Override
  protected void onStop() {
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    super.onDestroy();
  }
}
