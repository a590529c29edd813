/*
 * Ties a TaskWatcher to the activity window's life cycle. Observers are registered each time the
 * window resumes and unregistered when it is destroyed; pausing or stopping leaves them
 * registered. On creation the window is marked as a trusted overlay, lets touches outside it reach
 * windows behind it, enables hardware acceleration and split touch, draws edge to edge, and hides
 * the system bars until the user swipes.
 */
package app.garvemex;

import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import app.installer.MainActivityMethodRef;
import platform.WindowListener;

import com.example.car_launcher.MainActivity;

public final class WindowStateListener implements WindowListener {
  public final TaskWatcher delegate;

  public WindowStateListener(MainActivity activity, MainActivityMethodRef handler) {
    // The watcher is built once and kept for this listener's lifetime, so registering and
    // unregistering act on the same instance.
    this.delegate = new TaskWatcher(activity, handler);
  }

  @Override
  public final void onWindowDestroyed(Window window) {
    delegate.unregisterObservers();
  }

  @Override
  public final void onWindowStarted(Window window) {
  }

  @Override
  public final void onWindowStopped(Window window) {
  }

  @Override
  public final void onWindowCreated(Window window) {
    window.addPrivateFlags(WindowManager.LayoutParams.PRIVATE_FLAG_TRUSTED_OVERLAY);
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
    // Content is laid out under the system bars, so the space they used is not kept as padding
    // once they are hidden.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView().findViewById(android.R.id.content));
    insetsController.hide(WindowInsetsCompat.Type.systemBars());
    // A swipe from the edge shows the bars only briefly, and they hide again without further
    // calls.
    insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  @Override
  public final void onWindowResumed(Window window) {
    delegate.registerObservers();
  }

  @Override
  public final void onWindowPaused(Window window) {
  }

  @Override
  public final void onWindowDismissed(Window window) {
  }
}
