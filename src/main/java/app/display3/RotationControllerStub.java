package app.display3;

import android.view.IDisplayWindowRotationController;

/**
 * Declares nothing of its own, so it behaves exactly as the generated stub.
 */
public final class RotationControllerStub extends IDisplayWindowRotationController.Stub {
}
