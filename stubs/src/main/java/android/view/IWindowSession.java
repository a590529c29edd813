// Compile-time shape of android.view.IWindowSession as of API 29-32: reparentDisplayContent and
// updateDisplayContentLocation are missing from android-all 15, so this interface shadows it whole
// with only the methods the project calls; at run time android-all's interface is used.
package android.view;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Has no nested Stub, unlike the framework's AIDL interface.
 */
public interface IWindowSession extends IInterface {
    /** Called by the SDK 29-30 code; absent from API 35. */
    void reparentDisplayContent(IWindow window, SurfaceControl sc, int displayId) throws RemoteException;

    /** Called by the SDK 29-32 code; absent from API 35. */
    void updateDisplayContentLocation(IWindow window, int x, int y, int displayId) throws RemoteException;
}
