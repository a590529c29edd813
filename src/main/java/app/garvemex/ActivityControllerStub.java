/*
 * Handles system activity-controller callbacks for a TaskWatcher and lets every activity start and
 * resume go ahead. On a crash it looks up the task for the crashed process through the watcher
 * and, if that task is visible, gives the watcher's listener the process name and the task's
 * display id. ANR handling shares the watcher's pidTimestamps map with ProcessObserverStub, which
 * removes a pid's entry when that process dies.
 */
package app.garvemex;

import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

import app.functions.ArgCallback;

public final class ActivityControllerStub extends IActivityController.Stub {
  public final TaskWatcher owner;

  public ActivityControllerStub(TaskWatcher owner) {
    this.owner = owner;
  }

  @Override
  public final boolean activityResuming(String pkg) {
    return true;
  }

  @Override
  public final boolean activityStarting(Intent intent, String pkg) {
    return true;
  }

  @Override
  public final boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) throws RemoteException {
    if (processName != null) {
      // The process name is used as the package for the lookup, and crashes whose task is missing
      // or not visible are ignored.
      ActivityTaskManager.RootTaskInfo ti = TaskWatcher.findTaskByPackage(owner, processName);
      if (ti != null && ti.visible) {
        ArgCallback listener = owner.getListener();
        int displayId = ti.displayId;
        listener.invoke(processName, displayId);
      }
    }
    return true;
  }

  @Override
  public final int appEarlyNotResponding(String processName, int pid, String annotation) {
    return 0;
  }

  @Override
  public final int appNotResponding(String processName, int pid, String annotation) {
    TaskWatcher watcher = owner;
    // Example: the first ANR for pid 1234 stores the current uptime and returns 1. A second report
    // for 1234 removes the entry and returns 0, and a third report would return 1 again.
    synchronized (watcher.pidTimestamps) {
      // The first report for a process keeps waiting; a repeated one falls back to the default handling.
      Long timestamp = watcher.pidTimestamps.get(pid);
      if (timestamp == null) {
        long raw = SystemClock.uptimeMillis();
        watcher.pidTimestamps.put(Integer.valueOf(pid), Long.valueOf(raw));
        return 1;
      }
      watcher.pidTimestamps.remove(Integer.valueOf(pid));
      return 0;
    }
  }

  @Override
  public final int systemNotResponding(String msg) {
    return -1;
  }
}
