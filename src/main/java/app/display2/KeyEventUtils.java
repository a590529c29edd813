/*
 * A static helper that creates a back-key KeyEvent from the virtual keyboard device, using the
 * current uptime for both timestamps and targeting one display id.
 */
package app.display2;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class KeyEventUtils {
    // Builds a back key event aimed at the given display
    public static final KeyEvent createKeyEvent(int i, int i2) {
        int deviceId = KeyCharacterMap.VIRTUAL_KEYBOARD;
        long uptimeMillis = SystemClock.uptimeMillis();
        // The first argument is used as the key action, and the repeat count and meta state are
        // both zero.
        KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, i, KeyEvent.KEYCODE_BACK, 0, 0, deviceId, 0, 72, InputDevice.SOURCE_KEYBOARD);
        // The event's display id is set to i2 before it is returned.
        keyEvent.setDisplayId(i2);
        return keyEvent;
    }
}
