package app.display3;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class InputKeyEvents {
    // Builds a back-key event targeted at the given display.
    public static final KeyEvent createKeyEvent(int action, int displayId) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Same construction as DisplayKeyEvents: down time equals event time, and only the display
        // id varies per call.
        KeyEvent event = new KeyEvent(uptimeMillis, uptimeMillis, action, 4, 0, 0, -1, 0, 72, 257);
        event.setDisplayId(displayId);
        return event;
    }
}
