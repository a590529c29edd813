/*
 * Static helper that builds a back-key event (code 4), using the current uptime as both the down
 * time and the event time.
 */
package app.display3;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class DisplayKeyEvents {
    // Builds a back-key event targeted at the given display.
    public static final KeyEvent createKeyEvent(int action, int displayId) {
        int state = AppSurfaceView.INITIAL_STATE;
        long uptimeMillis = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(uptimeMillis, uptimeMillis, action, 4, 0, 0, -1, 0, 72, 257);
        // The display id is set after construction because the constructor used here takes no
        // display argument.
        event.setDisplayId(displayId);
        return event;
    }
}
