/*
 * Carries a root-task event (display id, component and task info) to a launcher host as a
 * Runnable. Opcode 0 casts the host to DisplayAppLauncher and applies the task's package. Any
 * other opcode casts it to OverlayAppStarter and forwards a task-created event.
 */
package app.garvemex;

import android.app.ActivityTaskManager;
import android.content.ComponentName;

import app.display3.OverlayAppStarter;
import app.display3.TaskListener;
import app.appview.AppLauncherBase;

public final class RootTaskRunnable implements Runnable {
  /**
   * A host of the wrong type for the opcode fails with ClassCastException when the task runs, not
   * at construction.
   */
  public final int opcode;

  public final AppLauncherBase host;

  public final int displayId;

  public final ComponentName component;

  public final ActivityTaskManager.RootTaskInfo taskInfo;

  public RootTaskRunnable(AppLauncherBase host, int displayId, ComponentName component, ActivityTaskManager.RootTaskInfo taskInfo, int opcode) {
    this.opcode = opcode;
    this.host = host;
    this.displayId = displayId;
    this.component = component;
    this.taskInfo = taskInfo;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0: {
        TaskStackChangeListener.applyRootTaskPackage((DisplayAppLauncher) host, displayId, component, taskInfo); break; }
      default: {
        TaskListener.forwardTaskCreated((OverlayAppStarter) host, displayId, component, taskInfo); break; }
    }
  }
}
