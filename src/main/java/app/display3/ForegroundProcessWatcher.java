/*
 * Process observer that asks the ActivityWatcher to prune stale processes whenever foreground
 * activities change or a process dies. When a process dies it also drops that pid's entry from
 * pidTimestamps, under the same lock ActivityWatchdog uses. A later not-responding report for a
 * reused pid is then handled as a first report.
 */
package app.display3;

import android.app.IProcessObserver;
import android.os.RemoteException;

public final class ForegroundProcessWatcher extends IProcessObserver.Stub {
    public final ActivityWatcher monitor;

    public ForegroundProcessWatcher(ActivityWatcher monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) throws RemoteException {
        this.monitor.pruneStaleProcesses();
    }

    @Override
    public final void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
    }

    @Override
    public final void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {}

    @Override
    public final void onProcessDied(int pid, int uid) throws RemoteException {
        ActivityWatcher monitor = this.monitor;
        synchronized (monitor.pidTimestamps) {
            Long timestamp = ((Long)monitor.pidTimestamps.remove(pid));
        }
        this.monitor.pruneStaleProcesses();
    }
}
