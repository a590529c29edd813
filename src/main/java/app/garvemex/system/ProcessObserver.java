/*
 * Receives process lifecycle events from the activity manager and keeps ProcessTracker up to date.
 * Changes to foreground activities and process deaths both call pruneStaleProcesses. A death also
 * removes the pid's not-responding record, so a later process that reuses the pid starts again
 * from a first report.
 */
package app.garvemex.system;

import android.app.IProcessObserver;
import android.os.RemoteException;

public final class ProcessObserver extends IProcessObserver.Stub {
    public final ProcessTracker tracker;

    public ProcessObserver(ProcessTracker processTracker) {
        this.tracker = processTracker;
    }

    @Override // android.app.IProcessObserver
    public final void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) throws RemoteException {
        // The pid, uid and flag are not used; any change prompts a full prune.
        this.tracker.pruneStaleProcesses();
    }

    @Override // android.app.IProcessObserver
    public final void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
    }

    @Override // android.app.IProcessObserver
    public final void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {}

    @Override // android.app.IProcessObserver
    public final void onProcessDied(int pid, int uid) throws RemoteException {
        ProcessTracker processTracker = this.tracker;
        // This is the same lock ActivityControllerCallback holds while it reads and writes these
        // entries.
        synchronized (processTracker.pidTimestamps) {
            processTracker.pidTimestamps.remove(Integer.valueOf(pid));
        }
        this.tracker.pruneStaleProcesses();
    }
}
