package app.garvemex.system;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class KeyEventFactory {
    /**
     * Builds a key event for action i on display i2, timed now. Key code, device, flags and source
     * are fixed.
     */
    public static final KeyEvent createKeyEvent(int i, int i2) {
        int i3 = AppView.DEFAULT_VALUE;
        long uptimeMillis = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, i, 4, 0, 0, -1, 0, 72, 257);
        keyEvent.setDisplayId(i2);
        return keyEvent;
    }
}
