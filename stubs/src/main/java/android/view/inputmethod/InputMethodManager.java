// Compile-time shape of android.view.inputmethod.InputMethodManager as of API 29-32:
// reportActivityView is missing from android-all 15, so this class shadows it whole with only the
// members the project uses; at run time android-all's class is used.
package android.view.inputmethod;

import android.graphics.Matrix;

/**
 * Every member throws here, unlike the framework class.
 */
public final class InputMethodManager {
    InputMethodManager() {
        throw new RuntimeException("Stub!");
    }

    /** Called by the SDK 29-30 code; absent from API 35. */
    public void reportActivityView(int childDisplayId, Matrix matrix) {
        throw new RuntimeException("Stub!");
    }
}
