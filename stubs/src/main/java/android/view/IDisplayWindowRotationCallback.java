// Compile-time shape of android.view.IDisplayWindowRotationCallback as of API 30-32, which
// android-all 15 lacks.
package android.view;

import android.os.IInterface;
import android.os.RemoteException;
import android.window.WindowContainerTransaction;

public interface IDisplayWindowRotationCallback extends IInterface {
    void continueRotateDisplay(int targetRotation, WindowContainerTransaction t) throws RemoteException;
}
