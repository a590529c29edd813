// Compile-time shape of android.view.IDisplayWindowRotationController (with its Stub) as of
// API 30-32, which android-all 15 lacks. Stub's constructor is left empty so that, should this
// class be loaded at run time, the project's guarded registration fails with NoSuchMethodError (as
// it expects on API 33+) instead of here.
package android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDisplayWindowRotationController extends IInterface {
    void onRotateDisplay(int displayId, int fromRotation, int toRotation,
            IDisplayWindowRotationCallback callback) throws RemoteException;

    public abstract static class Stub extends Binder implements IDisplayWindowRotationController {
        /**
         * Unlike the AIDL-generated Stub, this constructor attaches no interface descriptor to the
         * binder.
         */
        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
