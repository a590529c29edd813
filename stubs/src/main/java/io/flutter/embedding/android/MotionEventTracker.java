// Stand-in for Flutter's MotionEventTracker: keeps copies of tracked touches by id until a
// platform view takes them back.
package io.flutter.embedding.android;

import android.view.MotionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class MotionEventTracker {
  private static MotionEventTracker instance;
  private static final AtomicLong ids = new AtomicLong();
  private final Map<Long, MotionEvent> events = new HashMap<>();

  public static MotionEventTracker getInstance() {
    if (instance == null) instance = new MotionEventTracker();
    return instance;
  }

  public MotionEventId track(MotionEvent event) {
    MotionEventId id = new MotionEventId(ids.incrementAndGet());
    events.put(id.getId(), MotionEvent.obtain(event));
    return id;
  }

  /** Takes the tracked event back, or null when the id was never tracked or already taken. */
  public MotionEvent pop(MotionEventId id) {
    // This stub removes only this id's event; Flutter's tracker also drops every event tracked
    // before it, so older copies stay here.
    return events.remove(id.getId());
  }

  public static final class MotionEventId {
    private final long id;

    public MotionEventId(long id) {
      this.id = id;
    }

    public long getId() {
      return id;
    }
  }
}
