package app.garvemex;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import app.installer.MainActivityMethodRef;
import platform.WindowListener;

import com.example.car_launcher.MainActivity;

/**
 * Observers are registered on resume and unregistered only when the window is destroyed. Pause and
 * stop leave them in place.
 */
public final class WindowStateListener implements WindowListener {
  public final TaskWatcher delegate;

  public WindowStateListener(MainActivity activity, MainActivityMethodRef handler) {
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
    // Window flags are set at creation, before the system bars are hidden.
    window.addPrivateFlags(536870912);
    window.addFlags(32);
    window.addFlags(16777216);
    window.addFlags(8388608);
    WindowCompat.setDecorFitsSystemWindows(window, false);
    // Hiding is applied to the content view of this window.
    WindowInsetsControllerCompat l = new WindowInsetsControllerCompat(window, window.getDecorView().findViewById(android.R.id.content));
    l.hide(WindowInsetsCompat.Type.systemBars());
    l.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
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
