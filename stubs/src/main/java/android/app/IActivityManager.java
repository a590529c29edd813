// Compile-time shape of android.app.IActivityManager as of API 29-32: getAllStackInfos is missing
// from android-all 15, so this interface shadows it whole with only the methods the project calls;
// at run time android-all's interface is used.
package android.app;

import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Has no nested Stub, unlike the framework's AIDL interface, so it cannot wrap a binder.
 */
public interface IActivityManager extends IInterface {
    /** Called by the SDK 29-30 code; absent from API 35. */
    List<ActivityManager.StackInfo> getAllStackInfos() throws RemoteException;

    List<ActivityTaskManager.RootTaskInfo> getAllRootTaskInfos() throws RemoteException;

    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException;

    void registerProcessObserver(IProcessObserver observer) throws RemoteException;

    void unregisterProcessObserver(IProcessObserver observer) throws RemoteException;

    void setActivityController(IActivityController watcher, boolean imAMonkey) throws RemoteException;

    void registerTaskStackListener(ITaskStackListener listener) throws RemoteException;

    void unregisterTaskStackListener(ITaskStackListener listener) throws RemoteException;
}
