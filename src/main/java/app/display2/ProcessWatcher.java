/*
 * Observes process changes and keeps the shared TaskMonitor in step with them. When foreground
 * activities change or a process dies, it runs the monitor's cleanup, and a dead pid also loses
 * its not-responding timestamp.
 */
package app.display2;

import android.app.IProcessObserver;
import android.os.RemoteException;

public final class ProcessWatcher extends IProcessObserver.Stub {
    public final TaskMonitor manager;

    public ProcessWatcher(TaskMonitor monitor) {
        this.manager = monitor;
    }

    @Override
    public final void onForegroundActivitiesChanged(int i, int i2, boolean z) throws RemoteException {
        this.manager.cleanupDeadProcesses();
    }

    @Override
    public final void onForegroundServicesChanged(int i, int i2, int i3) {
    }

    @Override
    public final void onProcessStarted(int i, int i2, int i3, String str, String str2) {}

    @Override
    public final void onProcessDied(int i, int i2) throws RemoteException {
        TaskMonitor monitor = this.manager;
        synchronized (monitor.pidStartTimes) {
            // Removing the entry under the same lock ActivityWatcher uses means a reused pid
            // starts its not-responding cycle afresh.
            Long l = (Long) monitor.pidStartTimes.remove(Integer.valueOf(i));
        }
        // Cleanup runs after the lock is released.
        this.manager.cleanupDeadProcesses();
    }
}
