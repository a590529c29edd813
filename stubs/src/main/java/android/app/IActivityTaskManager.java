// Compile-time shape of android.app.IActivityTaskManager as of API 29-32: setFocusedStack is
// missing from android-all 15, so this interface shadows it whole with only the methods the
// project calls; at run time android-all's interface is used.
package android.app;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Has no nested Stub, unlike the framework's AIDL interface.
 */
public interface IActivityTaskManager extends IInterface {
    /** Called by the SDK 29-30 code; absent from API 35. */
    void setFocusedStack(int stackId) throws RemoteException;

    void setFocusedRootTask(int taskId) throws RemoteException;

    void setTaskResizeable(int taskId, int resizeableMode) throws RemoteException;
}
