/*
 * Stands in for ActivityManager's service with a proxy whose state sits in static fields. That
 * state is shared by every caller and cleared by resetDevice. The proxy answers task and process
 * queries from rootTasks and stores the listeners, observers and controller that apps register.
 * The test side calls showTask, crash and notResponding. showTask first rewrites rootTasks and
 * then notifies listeners and observers, so a callback that queries the service sees the new task.
 */
package runner;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.app.ITaskStackListener;
import android.content.ComponentName;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Completes Robolectric's emulated activity manager, whose service answers every call with null:
 * this one keeps the device's root tasks with their apps' processes, the task-stack listeners, the
 * process observers and the activity controller, so that an app's task appearing on a display, or
 * an app crashing, reaches them as on a device, and it sends to the IntentSenders that apps make
 * themselves.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
  /**
   * It holds at most one task per package, because showTask drops a package's earlier task before
   * adding its new one. The list is public so the test side can read it.
   */
  public static final List<ActivityTaskManager.RootTaskInfo> rootTasks = new ArrayList<>();
  private static final List<ITaskStackListener> listeners = new ArrayList<>();
  private static final List<IProcessObserver> processObservers = new ArrayList<>();
  private static IActivityController controller;

  /**
   * One proxy, created once, answers every IActivityManager method by its name alone.
   */
  private static final IActivityManager service = (IActivityManager) Proxy.newProxyInstance(
      IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
      (proxy, method, args) -> {
        switch (method.getName()) {
          // Callers get a copy, so changes they make to it never reach rootTasks.
          case "getAllRootTaskInfos": return new ArrayList<>(rootTasks);
          case "getRunningAppProcesses": // each root task's app runs in a process whose pid is the task id
            List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
            for (ActivityTaskManager.RootTaskInfo task : rootTasks) {
              ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
              // For example, tasks 100 and 101 give two processes with pids 100 and 101. No other
              // field of the process info is set.
              process.pid = task.taskId;
              processes.add(process);
            }
            return processes;
          // Unregistering removes by equality, so the same object that was registered must be
          // passed back.
          case "registerProcessObserver": processObservers.add((IProcessObserver) args[0]); return null;
          case "unregisterProcessObserver": processObservers.remove(args[0]); return null;
          case "registerTaskStackListener": listeners.add((ITaskStackListener) args[0]); return null;
          case "unregisterTaskStackListener": listeners.remove(args[0]); return null;
          // Only one controller is kept; a later call replaces it, and a null argument clears it.
          case "setActivityController": controller = (IActivityController) args[0]; return null;
          case "sendIntentSender": // a sender the app made itself is sent to as the system does
            ((IIntentSender) args[1]).send((int) args[3], (Intent) args[4], (String) args[5], (IBinder) args[2],
                (IIntentReceiver) args[6], (String) args[7], (Bundle) args[8]);
            return 0;
          // A proxy that returns null for a primitive return type throws NullPointerException, so
          // boolean, int and long methods get false or zero instead.
          default:
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            return null;
        }
      });

  /**
   * Robolectric calls this in place of ActivityManager.getService, so calls that ActivityManager
   * makes into its service reach the proxy.
   */
  @Implementation
  protected static IActivityManager getService() {
    return service;
  }

  /** The app's task comes to the front of a display, as the system reports it. */
  public static void showTask(String packageName, int displayId) throws RemoteException {
    // The package's earlier task is removed first. The new id is 100 plus the remaining count: on
    // an empty list a task gets 100, and a second package's task gets 101.
    rootTasks.removeIf(task -> task.topActivity != null && task.topActivity.getPackageName().equals(packageName));
    ActivityTaskManager.RootTaskInfo task = new ActivityTaskManager.RootTaskInfo();
    task.taskId = 100 + rootTasks.size();
    task.displayId = displayId;
    task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
    task.visible = true;
    rootTasks.add(task);
    // Listeners get a RunningTaskInfo that mirrors the root task's id, display, top activity and
    // visibility.
    ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
    running.taskId = task.taskId;
    running.displayId = displayId;
    running.topActivity = task.topActivity;
    running.isVisible = true;
    // Listeners are copied first, so one that unregisters during its callback cannot break the
    // loop.
    for (ITaskStackListener listener : new ArrayList<>(listeners)) {
      listener.onTaskMovedToFront(running);
    }
    for (IProcessObserver observer : new ArrayList<>(processObservers)) {
      // The observers get the task id as the pid, which matches the pids that
      // getRunningAppProcesses reports.
      observer.onForegroundActivitiesChanged(task.taskId, 10000, true);
    }
  }

  /** The app crashes, as the system tells the activity controller; null without one. */
  public static Boolean crash(String packageName) throws RemoteException {
    // The controller's own answer is returned; every argument except the package name is fixed.
    return controller == null ? null : controller.appCrashed(packageName, 1, "crash", "crash", 0L, "");
  }

  /** A process stops responding; the controller's answer, or null without one. */
  public static Integer notResponding(int pid) throws RemoteException {
    return controller == null ? null : controller.appNotResponding("app", pid, "");
  }

  @Resetter
  public static void resetDevice() {
    rootTasks.clear();
    listeners.clear();
    processObservers.clear();
    controller = null;
  }
}
