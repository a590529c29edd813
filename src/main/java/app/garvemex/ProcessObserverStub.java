/*
 * Keeps a TaskWatcher in step with system process events. A change in a process's foreground
 * activities, or a process death, triggers pruneStaleProcesses. A death also first removes that
 * pid from pidTimestamps, under the map's lock, so a later ANR for the same pid number counts as a
 * first report again.
 */
package app.garvemex;

import android.app.IProcessObserver;
import android.os.RemoteException;

public final class ProcessObserverStub extends IProcessObserver.Stub {
  public final TaskWatcher owner;

  public ProcessObserverStub(TaskWatcher owner) {
    this.owner = owner;
  }

  @Override
  public final void onForegroundActivitiesChanged(int pid, int uid, boolean foreground) throws RemoteException {
    owner.pruneStaleProcesses();
  }

  @Override
  public final void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
  }

  @Override
  public final void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {}

  @Override
  public final void onProcessDied(int pid, int uid) throws RemoteException {
    TaskWatcher watcher = owner;
    synchronized (watcher.pidTimestamps) {
      watcher.pidTimestamps.remove(Integer.valueOf(pid));
    }
    // Pruning runs only after the pidTimestamps lock has been released.
    owner.pruneStaleProcesses();
  }
}
