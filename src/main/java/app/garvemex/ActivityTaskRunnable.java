/*
 * Dispatches on the opcode to one of six unrelated jobs, casting target, arg1 and arg2 to the
 * types that branch expects. Opcodes 0 and 4 and the default branch pass a task and a component to
 * display-specific listeners. Opcodes 2 and 3 call into AppMetrica classes. Opcode 1 builds an
 * emoji font configuration and starts loading it on the given executor. If the arguments do not
 * match the opcode, the cast fails with ClassCastException when the task runs, not when it is
 * built.
 */
package app.garvemex;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.content.ComponentName;
import android.content.Context;

import app.compat.CompatHelper;
import app.compat.FontLoader;
import app.display2.SecondaryDisplayController;
import app.display3.OverlayAppStarter;
import app.display3.TaskListener;
import app.font.FontConfigFactory;
import app.text.FontConfig;
import app.text.FontMetadataLoader;
import app.text.LoadCallback;

import io.appmetrica.analytics.AppMetricaConfig;
import io.appmetrica.analytics.impl.B0_2;
import io.appmetrica.analytics.impl.i1_2;
import io.appmetrica.analytics.plugins.PluginErrorDetails;

import java.util.concurrent.ThreadPoolExecutor;

public final class ActivityTaskRunnable implements Runnable {
  /**
   * Any value other than 0 to 4 takes the default branch, which forwards a root-task change to an
   * OverlayAppStarter.
   */
  public final int opcode;

  public final Object target;

  public final Object arg1;

  public final Object arg2;

  public ActivityTaskRunnable(Object target, Object arg1, Object arg2, int opcode) {
    this.opcode = opcode;
    this.target = target;
    this.arg1 = arg1;
    this.arg2 = arg2;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0:  {
        TaskStackChangeListener.applyRootTaskPackageAt((DisplayAppLauncher) target, (ActivityTaskManager.RootTaskInfo) arg1, (ComponentName) arg2); break; }
      case 1:  {
        FontLoader loader = (FontLoader) target;
        CompatHelper callback = (CompatHelper) arg1;
        ThreadPoolExecutor executor = (ThreadPoolExecutor) arg2;
        // Any failure while building the config or starting the load, including the
        // missing-provider exception below, is passed to the callback's onLoadFailed, and the
        // executor is then shut down.
        try {
          FontConfig config = FontConfigFactory.create(loader.context);
          if (config == null) {
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
          }
          // This cast assumes the config's loader is a FontMetadataLoader. Any other type throws
          // ClassCastException, and the catch reports it as a load failure.
          FontMetadataLoader metadataLoader = (FontMetadataLoader) config.loader;
          // The executor is assigned under the loader's own lock, and this happens before load is
          // called.
          synchronized (metadataLoader.lock) {
            metadataLoader.loadingExecutor = executor;
          }
          config.loader.load(new LoadCallback(callback, executor));
        } catch (Throwable e) {
          callback.onLoadFailed(e);
          executor.shutdown();
        }
        break; }
      case 2:  {
        B0_2.a((B0_2) target, (PluginErrorDetails) arg1, (String) arg2); break; }
      case 3:  {
        ((i1_2) target).b((Context) arg1, (AppMetricaConfig) arg2); break; }
      case 4:  {
        app.display2.TaskStackChangeListener.reportTaskTop((SecondaryDisplayController) target, (ActivityManager.RunningTaskInfo) arg1, (ComponentName) arg2); break; }
      default:  {
        TaskListener.forwardRootTaskChanged((OverlayAppStarter) target, (ActivityTaskManager.RootTaskInfo) arg1, (ComponentName) arg2); break; }
    }
  }
}
