// Stand-in for Flutter's AndroidTouchProcessor: when trackMotionEvents is set, every touch is kept
// in the MotionEventTracker so that a platform view can later be given the original event.
package io.flutter.embedding.android;

import android.view.MotionEvent;

public class AndroidTouchProcessor {
  private boolean trackMotionEvents;

  public boolean onTouchEvent(MotionEvent event) {
    if (trackMotionEvents) {
      MotionEventTracker.getInstance().track(event);
    }
    // This stub only keeps the touch for the tracker; Flutter's processor also packs it and sends
    // it to the engine.
    return true;
  }
}
