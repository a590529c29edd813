package app.garvemex.system;

import android.os.RemoteException;
import android.view.IDisplayWindowRotationCallback;
import android.view.IDisplayWindowRotationController;

/**
 * Lets every display rotation go ahead at once, adding no window changes of its own.
 */
public final class DisplayRotationController extends IDisplayWindowRotationController.Stub {
    @Override
    public final void onRotateDisplay(int displayId, int fromRotation, int toRotation, IDisplayWindowRotationCallback callback) throws RemoteException {
        callback.continueRotateDisplay(toRotation, null);
    }
}
