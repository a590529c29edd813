package app.garvemex;

import android.view.Window;

import app.compat.CompatHelper;
import app.core.SystemBarsController;
import app.installer.MainActivityMethodRef;
import app.launcher.WindowListener;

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
    CompatHelper.applyWindowDefaults(window);
    // Hiding is applied to the content view of this window.
    SystemBarsController l = new SystemBarsController(window, window.getDecorView().findViewById(android.R.id.content));
    l.hide();
    l.applyBehavior();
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
