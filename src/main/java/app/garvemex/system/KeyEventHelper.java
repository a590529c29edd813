package app.garvemex.system;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class KeyEventHelper {
    /**
     * Builds a key event for the action on the display, timed now, with fixed key fields.
     */
    public static final KeyEvent createKeyEvent(int action, int displayId) {
        long uptimeMillis = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, action, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 72, InputDevice.SOURCE_KEYBOARD);
        keyEvent.setDisplayId(displayId);
        return keyEvent;
    }
}
