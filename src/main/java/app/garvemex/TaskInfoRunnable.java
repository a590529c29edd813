/*
 * Runs a running-task event for a DisplayAppLauncher. Opcode 0 applies the task's package through
 * TaskStackChangeListener, and any other opcode restores focus for that task and component.
 */
package app.garvemex;

import android.app.ActivityManager;
import android.content.ComponentName;

public final class TaskInfoRunnable implements Runnable {
  /**
   * Only 0 applies the package; every other value restores focus.
   */
  public final int opcode;

  public final DisplayAppLauncher host;

  public final ActivityManager.RunningTaskInfo info;

  public final ComponentName component;

  public TaskInfoRunnable(DisplayAppLauncher host, ActivityManager.RunningTaskInfo info, ComponentName component, int opcode) {
    this.opcode = opcode;
    this.host = host;
    this.info = info;
    this.component = component;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 0: {
        TaskStackChangeListener.applyRunningTaskPackage(host, info, component); break; }
      default: {
        TaskStackChangeListener.restoreFocus(host, info, component); break; }
    }
  }
}
