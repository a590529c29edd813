/*
 * Implements the system activity-controller callbacks, letting every activity start and resume go
 * ahead and using the shared ProcessTracker to react to crashes and not-responding reports. A
 * crash in a process whose stack is visible is passed to the tracker's listener with that stack's
 * display id. Not-responding reports are counted per pid in tracker.pidTimestamps, under that
 * map's lock. ProcessObserver uses the same map and lock, and removes a pid's entry when the
 * process dies.
 */
package app.garvemex.system;

import android.app.ActivityManager;
import android.app.IActivityController;
import android.content.Intent;
import android.os.SystemClock;

public final class ActivityControllerCallback extends IActivityController.Stub {
    public final ProcessTracker tracker;

    public ActivityControllerCallback(ProcessTracker processTracker) {
        this.tracker = processTracker;
    }

    @Override // android.app.IActivityController
    public final boolean activityResuming(String packageName) {
        return true;
    }

    @Override // android.app.IActivityController
    public final boolean activityStarting(Intent intent, String pkg) {
        return true;
    }

    @Override // android.app.IActivityController
    public final boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) {
        ActivityManager.StackInfo stackInfo;
        // A null process name, a process with no stack found, or a stack that is not visible
        // produces no report; the crash still goes on to normal handling.
        if (processName != null && (stackInfo = ProcessTracker.lookupStackInfo(this.tracker, processName)) != null && stackInfo.visible) {
            // For example, a visible stack on display 2 calls the listener with (processName, 2).
            this.tracker.getListener().invoke(processName, Integer.valueOf(stackInfo.displayId));
        }
        return true;
    }

    @Override // android.app.IActivityController
    public final int appEarlyNotResponding(String processName, int pid, String annotation) {
        // 0 lets the early warning pass with no action.
        return 0;
    }

    // The first report for a process asks the system to keep waiting; a repeated one does not.
    @Override // android.app.IActivityController
    public final int appNotResponding(String processName, int pid, String annotation) {
        ProcessTracker processTracker = this.tracker;
        // Binder calls and ProcessObserver can touch the map from different threads, so every read
        // and write holds this lock.
        synchronized (processTracker.pidTimestamps) {
            Long timestamp = processTracker.pidTimestamps.get(pid);
            if (timestamp == null) {
                processTracker.pidTimestamps.put(pid, Long.valueOf(SystemClock.uptimeMillis()));
                // 1 tells the system to keep waiting; the stored uptime marks that the first
                // report was seen.
                return 1;
            }
            processTracker.pidTimestamps.remove(Integer.valueOf(pid));
            // For example, pid 1234 gets 1 on its first report and 0 on its second, which lets the
            // system show its usual dialog. The entry is removed, so a third report counts as a
            // first again.
            return 0;
        }
    }

    @Override // android.app.IActivityController
    public final int systemNotResponding(String msg) {
        // -1 leaves the system watchdog to go on with its normal handling.
        return -1;
    }
}
