/*
 * A static helper that builds a back-key KeyEvent from the virtual keyboard device, timestamped
 * with the current uptime and bound to a given display.
 */
package app.display2;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class KeyEventFactory {
    // Builds a back key event aimed at the given display
    public static final KeyEvent createKeyEvent(int i, int i2) {
        int t = AppView.instanceCount;
        int deviceId = KeyCharacterMap.VIRTUAL_KEYBOARD;
        long uptimeMillis = SystemClock.uptimeMillis();
        // i becomes the key action, for example KeyEvent.ACTION_DOWN or ACTION_UP. The down time
        // and event time share one uptime reading.
        KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, i, KeyEvent.KEYCODE_BACK, 0, 0, deviceId, 0, 72, InputDevice.SOURCE_KEYBOARD);
        // Setting the display id sends the event to display i2 instead of the default display.
        keyEvent.setDisplayId(i2);
        return keyEvent;
    }
}
