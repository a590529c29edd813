/*
 * Contract between the launchers and a view that hosts an app on a separate display. Launchers
 * find hosts by getViewId and getDisplayId and record the shown package with
 * setCurrentPackageName. To start an app, they hand setLaunchListener a listener that the view
 * calls once its display exists.
 */
package app.appview;

import android.view.MotionEvent;

import app.display.DisplayAttachCallback;
import app.function.Callback;
import app.function.LaunchListener;

/**
 * A view that shows an app on its own virtual display. Declared in Java so that Kotlin callers may
 * use either the getters or property syntax.
 */
public interface AppViewHost {
  int getViewId();

  /** -1 while the view has no display. */
  int getDisplayId();

  String getCurrentPackageName();

  void setCurrentPackageName(String packageName);

  float getTouchOffsetX();

  float getTouchOffsetY();

  /** Reports (viewId, textureId, view) to the callback once the display exists. */
  void attachTexture(DisplayAttachCallback callback);

  /** Reports (viewId, displayId, name) to the listener once the display exists. */
  void setLaunchListener(String name, LaunchListener listener);

  void show();

  void hide();

  /** Taps BACK on the view's display. */
  void injectKeyTap();

  void injectMotionEvent(MotionEvent event);

  void configure(double width, double height, double scale, boolean padding, Callback callback);

  void setOffset(double x, double y);

  void release();
}
