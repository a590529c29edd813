package app.garvemex;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class KeyEventFactory {
  // Builds a BACK key event from the virtual keyboard, targeted at the given display.
  public static final KeyEvent createKeyEvent(int action, int displayId) {
    long now = SystemClock.uptimeMillis();
    // Down and up times are both now. The repeat count and meta state are 0.
    KeyEvent keyEvent = new KeyEvent(now, now, action, 4, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 72, InputDevice.SOURCE_KEYBOARD);
    // Routes the event to the given display rather than the default one.
    keyEvent.setDisplayId(displayId);
    return keyEvent;
  }
}
