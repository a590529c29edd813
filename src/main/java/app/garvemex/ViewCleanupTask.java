/*
 * Either clears the package recorded for one view id on a launcher host, or reports system UI
 * visibility to Flutter. Opcodes 0, 2 and 3 and the default branch run the same cleanup on
 * different host types. The cleanup runs only if the host is listening or registered and has a
 * view with that id. It then drops the id from the host's display-package map, clears the view's
 * current package, and records an empty package with false for the view. Opcode 1 uses viewId as a
 * set of system UI visibility flags instead.
 */
package app.garvemex;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import app.garvemex.system.TaskController;
import app.display2.SecondaryDisplayController;
import app.display3.OverlayAppStarter;
import app.appview.AppViewHost;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.MethodChannel;

public final class ViewCleanupTask implements Runnable {
  public final int opcode;

  public final Object target;

  /**
   * For opcode 1 this field holds system UI visibility flags, not a view id.
   */
  public final int viewId;

  public ViewCleanupTask(int viewId, int opcode, Object target) {
    this.opcode = opcode;
    this.target = target;
    this.viewId = viewId;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0: {
        DisplayAppLauncher host = (DisplayAppLauncher) target;
        // A host that is not listening leaves its map and views untouched, so a task that runs
        // after listening stops has no effect.
        if (host.listening) {
          AppViewHost view = host.findView(viewId);
          if (view != null) {
            host.getDisplayPackages().remove(Integer.valueOf(viewId));
            view.setCurrentPackageName(null);
            host.setDisplayPackage(view.getViewId(), "", false);
          }
        }
        break; }
      case 1: {
        // Reports to Flutter whether the system UI is visible (fullscreen flag cleared).
        int i = this.viewId & View.SYSTEM_UI_FLAG_FULLSCREEN;
        io.flutter.plugin.platform.d_2 plugin = ((io.flutter.plugin.platform.c_2) target).b;
        if (i == 0) {
          PlatformChannel channel = (PlatformChannel) plugin.d;
          List list = Arrays.asList(new Boolean[]{Boolean.TRUE});
          ((MethodChannel) channel.channel).invokeMethod("SystemChrome.systemUIChange", list, null);
        } else {
          PlatformChannel channel = (PlatformChannel) plugin.d;
          List list = Arrays.asList(new Boolean[]{Boolean.FALSE});
          ((MethodChannel) channel.channel).invokeMethod("SystemChrome.systemUIChange", list, null);
        }
        break; }
      case 2: {
        SecondaryDisplayController host = (SecondaryDisplayController) target;
        if (host.registered) {
          AppViewHost view = host.findView(viewId);
          if (view != null) {
            host.getDisplayPackages().remove(Integer.valueOf(viewId));
            view.setCurrentPackageName(null);
            host.setDisplayPackage(view.getViewId(), "", false);
          }
        }
        break; }
      case 3: {
        TaskController host = (TaskController) target;
        if (host.registered) {
          AppViewHost view = host.findView(viewId);
          if (view != null) {
            host.getDisplayPackages().remove(Integer.valueOf(viewId));
            view.setCurrentPackageName(null);
            host.setDisplayPackage(view.getViewId(), "", false);
          }
        }
        break; }
      default: {
        OverlayAppStarter host = (OverlayAppStarter) target;
        if (host.registered) {
          AppViewHost view = host.findView(viewId);
          if (view != null) {
            host.getDisplayPackages().remove(Integer.valueOf(viewId));
            view.setCurrentPackageName(null);
            host.setDisplayPackage(view.getViewId(), "", false);
          }
        }
        break; }
    }
  }
}
