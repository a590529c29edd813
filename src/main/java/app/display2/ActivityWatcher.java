/*
 * Receives activity-manager controller callbacks and passes crash and not-responding events on to
 * a shared TaskMonitor. Resume and start requests are always allowed. A crash in a package whose
 * stack is visible goes to the monitor's listener with that stack's display id. Not-responding
 * reports for a pid alternate between storing a timestamp in the monitor's pidStartTimes and
 * removing it, under that map's lock, which ProcessWatcher also takes.
 */
package app.display2;

import android.app.ActivityManager;
import android.app.IActivityController;
import android.content.Intent;
import android.os.SystemClock;

import app.installer.MainActivityMethodRef;

import app.functions.ArgCallback;

public final class ActivityWatcher extends IActivityController.Stub {
    public final TaskMonitor manager;

    public ActivityWatcher(TaskMonitor monitor) {
        this.manager = monitor;
    }

    @Override
    public final boolean activityResuming(String str) {
        return true;
    }

    @Override
    public final boolean activityStarting(Intent intent, String str) {
        return true;
    }

    @Override
    public final boolean appCrashed(String str, int i, String str2, String str3, long j, String str4) {
        // A null package name skips the stack lookup, and the crash report still returns true.
        if (str != null) {
            TaskMonitor monitor = this.manager;
            ActivityManager.StackInfo info = TaskMonitor.findStackInfo(monitor, str);
            // A crash in a stack that is not visible, or that has no stack, triggers no callback.
            if (info != null && info.visible) {
                // The listener must be a MainActivityMethodRef at run time, or the cast below
                // throws ClassCastException.
                ArgCallback mainActivityMethodRef = this.manager.getListener();
                Integer num = info.displayId;
                ((MainActivityMethodRef) mainActivityMethodRef).invoke(str, num);
            }
        }
        return true;
    }

    @Override
    public final int appEarlyNotResponding(String str, int i, String str2) {
        return 0;
    }

    @Override
    public final int appNotResponding(String str, int i, String str2) {
        TaskMonitor monitor = this.manager;
        // Keep waiting on the first report for a pid; the next one gets the dialog
        synchronized (monitor.pidStartTimes) {
            // Example: the first report for pid 1234 finds no entry, so it stores the uptime and
            // returns 1. A second report finds the entry, removes it and returns 0, so a third
            // report starts the cycle again.
            if (((Long) monitor.pidStartTimes.get(i)) == null) {
                Integer valueOf = Integer.valueOf(i);
                monitor.pidStartTimes.put(valueOf, SystemClock.uptimeMillis());
                return 1;
            }
            monitor.pidStartTimes.remove(Integer.valueOf(i));
            return 0;
        }
    }

    @Override
    public final int systemNotResponding(String str) {
        return -1;
    }
}
