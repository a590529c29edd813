// Compile-time shape of android.view.IWindowManager as of API 29-32:
// injectInputAfterTransactionsApplied (both the two- and the three-argument form),
// dontOverrideDisplayInfo and setDisplayWindowRotationController are missing from android-all 15,
// so this interface shadows it whole with only the methods the project calls; at run time
// android-all's interface is used.
package android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowManager extends IInterface {
    /** The form the SDK 29-30 code calls; absent from API 35. */
    boolean injectInputAfterTransactionsApplied(InputEvent ev, int mode) throws RemoteException;

    /** The form the SDK 31-32 code calls; absent from API 35. */
    boolean injectInputAfterTransactionsApplied(InputEvent ev, int mode, boolean waitForAnimations)
            throws RemoteException;

    /** Called by the SDK 29-32 code; absent from API 35. */
    void dontOverrideDisplayInfo(int displayId) throws RemoteException;

    /** Called by the SDK 30-32 code; absent from API 35. */
    void setDisplayWindowRotationController(IDisplayWindowRotationController controller)
            throws RemoteException;

    void syncInputTransactions(boolean waitForAnimations) throws RemoteException;

    boolean mirrorDisplay(int displayId, SurfaceControl outSurfaceControl) throws RemoteException;

    public abstract static class Stub extends Binder implements IWindowManager {
        public Stub() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Throws here, while the AIDL-generated asInterface returns null for a null binder, the
         * local object in-process, and a proxy otherwise.
         */
        public static IWindowManager asInterface(IBinder obj) {
            throw new RuntimeException("Stub!");
        }
    }
}
