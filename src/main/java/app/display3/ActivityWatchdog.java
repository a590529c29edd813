/*
 * Watches system activity events as an activity controller for the shared ActivityWatcher. Start
 * and resume calls always return true. A crash in a package whose root task is visible goes to the
 * watcher's callbacks with that task's display id. Not-responding reports are tracked per pid in
 * the watcher's pidTimestamps map, which ForegroundProcessWatcher also clears; both lock the map
 * before touching it.
 */
package app.display3;

import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

public final class ActivityWatchdog extends IActivityController.Stub {
    public final ActivityWatcher monitor;

    public ActivityWatchdog(ActivityWatcher monitor) {
        this.monitor = monitor;
    }

    @Override
    public final boolean activityResuming(String packageName) {
        return true;
    }

    @Override
    public final boolean activityStarting(Intent intent, String packageName) {
        return true;
    }

    @Override
    public final boolean appCrashed(String packageName, int pid, String shortMessage, String longMessage, long timeMillis, String stackTrace) throws RemoteException {
        // A null package name skips the lookup and still returns true.
        if (packageName != null) {
            ActivityTaskManager.RootTaskInfo rootTaskInfo = ActivityWatcher.findRootTaskByPackage(monitor, packageName);
            // Only a visible root task triggers the callback, which gets the package and the id of
            // the display that task is on.
            if (rootTaskInfo != null && rootTaskInfo.visible) {
                monitor.getCallbacks().invoke(packageName, rootTaskInfo.displayId);
            }
        }
        return true;
    }

    @Override
    public final int appEarlyNotResponding(String processName, int pid, String annotation) {
        return 0;
    }

    // The first report for a pid is recorded and answered with 1; a repeated report clears the entry and returns 0.
    @Override
    public final int appNotResponding(String processName, int pid, String processStats) {
        ActivityWatcher monitor = this.monitor;
        synchronized (monitor.pidTimestamps) {
            // Only the presence of an entry matters here; the stored uptime is not read. For pid
            // 1234 the first call stores the time and returns 1, the second removes it and returns
            // 0, and a third starts over.
            if (((Long)monitor.pidTimestamps.get(pid)) == null) {
                monitor.pidTimestamps.put(pid, SystemClock.uptimeMillis());
                return 1;
            }

            monitor.pidTimestamps.remove(pid);
        }
        return 0;
    }

    @Override
    public final int systemNotResponding(String message) {
        return -1;
    }
}
