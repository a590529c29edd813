/*
 * Holds one media session's playback state and converts it into an eight-entry map. Custom actions
 * become a nested map keyed by action string. Each entry gives the name, the action and an icon
 * resource name looked up through the owning tracker's resources. The control locks become a
 * nested map of four flags.
 */
package app.installer;

import android.content.res.Resources;
import android.media.session.PlaybackState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * A media session's playback state: state, position, speed, custom actions and locked controls.
 */
public final class PlaybackStateInfo implements SessionSource {
  public final MediaSessionTracker owner;
  public final String packageName;
  public final int sessionId;
  public final int state;
  public final Long position;
  public final Float speed;
  public final boolean isActive;
  public final List customActions;
  public final PlaybackActions controlsLock;

  public PlaybackStateInfo(MediaSessionTracker owner, String packageName, int sessionId, int state, Long position, Float speed, boolean isActive, List customActions, PlaybackActions controlsLock) {
    this.owner = owner;
    this.packageName = packageName;
    this.sessionId = sessionId;
    this.state = state;
    this.position = position;
    this.speed = speed;
    this.isActive = isActive;
    this.customActions = customActions;
    this.controlsLock = controlsLock;
  }

  public final Map toMap() {
    // A speed of 0 is reported as 1.0, so 0f sends 1.0 while 1.5f sends 1.5. speed, position and
    // controlsLock must be non-null, because speed and position are unboxed and controlsLock's
    // fields are read below.
    Double reportedSpeed = speed.doubleValue() == 0.0 ? 1.0 : speed;
    Pair packageName = new Pair("packageName", this.packageName);
    Pair sessionId = new Pair("sessionId", this.sessionId);
    Pair state = new Pair("state", this.state);
    Pair position = new Pair("position", this.position.longValue());
    Pair speed = new Pair("speed", reportedSpeed);
    Pair isActive = new Pair("isActive", this.isActive);
    Iterable<PlaybackState.CustomAction> actionList = customActions;
    // Sizes the map to the action count, with a floor of 16. collectionSizeOrDefault falls back to
    // 10 when the iterable isn't a Collection, and mapCapacity turns that count into a capacity
    // that holds it without rehashing.
    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(actionList, 10));
    Map actionMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);

    for (PlaybackState.CustomAction customAction : actionList) {
      // Two actions with the same action string share one key, so the later one replaces the
      // earlier entry's value but keeps its first position in the map.
      String actionKey = customAction.getAction();
      Pair[] entries = new Pair[3];
      entries[0] = new Pair("name", customAction.getName());
      entries[1] = new Pair("action", customAction.getAction());
      String resource;

      try {
        Resources resources = owner.resources;
        // If the tracker has no resources, or the icon id doesn't resolve, the resource name
        // becomes null rather than failing the whole conversion.
        resource = resources != null ? resources.getResourceEntryName(customAction.getIcon()) : null;
      }

      catch (Resources.NotFoundException e) {
        resource = null;
      }

      entries[2] = new Pair("resource", resource);
      Map actionInfo = MapsKt.mapOf(entries);
      actionMap.put(actionKey, actionInfo);
    }

    Pair actions = new Pair("actions", actionMap);
    Pair controlsLock = new Pair("controlsLock", MapsKt.mapOf(new Pair[]{
      new Pair("prevLocked", this.controlsLock.prevLocked),
      new Pair("playPauseLocked", this.controlsLock.playPauseLocked),
      new Pair("nextLocked", this.controlsLock.nextLocked),
      new Pair("seekLocked", this.controlsLock.seekLocked)
    }));
    // mapOf builds an insertion-ordered map, so the keys come out in this order.
    return MapsKt.mapOf(new Pair[]{packageName, sessionId, state, position, speed, isActive, actions, controlsLock});
  }
}
