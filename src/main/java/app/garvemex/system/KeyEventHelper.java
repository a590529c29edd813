package app.garvemex.system;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class KeyEventHelper {
    /**
     * Builds a key event for action i on display i2, timed now, with fixed key fields.
     */
    public static final KeyEvent createKeyEvent(int i, int i2) {
        long uptimeMillis = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, i, 4, 0, 0, -1, 0, 72, 257);
        keyEvent.setDisplayId(i2);
        return keyEvent;
    }
}
