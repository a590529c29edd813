package app.garvemex;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class KeyEventHelper {
  // Builds a BACK key event from the virtual keyboard, targeted at the given display.
  public static final KeyEvent createBackKeyEvent(int action, int displayId) {
    long now = SystemClock.uptimeMillis();
    KeyEvent keyEvent = new KeyEvent(now, now, action, 4, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 72, InputDevice.SOURCE_KEYBOARD);
    keyEvent.setDisplayId(displayId);
    return keyEvent;
  }
}
