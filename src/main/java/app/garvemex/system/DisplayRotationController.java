package app.garvemex.system;

import android.view.IDisplayWindowRotationController;

/**
 * Adds nothing to the rotation controller stub it extends.
 */
public final class DisplayRotationController extends IDisplayWindowRotationController.Stub {
}
