package app.installer;

import android.content.res.Resources;
import android.media.session.PlaybackState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 媒体播放状态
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
    // A zero speed is reported as 1.0, and any other speed is widened from float to double. speed
    // and position must be non-null here, or unboxing throws.
    Double speed_vl = speed.doubleValue() == 0.0 ? 1.0 : speed;
    I1.g_2 packageName = new I1.g_2("packageName", this.packageName);
    I1.g_2 sessionId = new I1.g_2("sessionId", this.sessionId);
    I1.g_2 state = new I1.g_2("state", this.state);
    I1.g_2 position = new I1.g_2("position", this.position.longValue());
    I1.g_2 speed = new I1.g_2("speed", speed_vl);
    I1.g_2 isActive = new I1.g_2("isActive", this.isActive);
    MediaSessionTracker owner = this.owner;
    Iterable<PlaybackState.CustomAction> actionList = customActions;
    int capacity = J1.C_2.x0(J1.q_2.l0(actionList));
    // The map is presized from the action count with a floor of 16. Being linked, it keeps the
    // order of customActions.
    Map actionMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);

    for (PlaybackState.CustomAction customAction : actionList) {
      String actionKey = customAction.getAction();
      I1.g_2[] entries = new I1.g_2[3];
      entries[0] = new I1.g_2("name", customAction.getName());
      entries[1] = new I1.g_2("action", customAction.getAction());
      String resource;

      // The icon name is optional. With no Resources, or an icon id that doesn't resolve,
      // "resource" is null and the whole map is still built.
      try {
        Resources resources = owner.resources;
        resource = resources != null ? resources.getResourceEntryName(customAction.getIcon()) : null;
      }

      catch (Resources.NotFoundException e) {
        resource = null;
      }

      entries[2] = new I1.g_2("resource", resource);
      Map actionInfo = J1.C_2.z0(entries);
      // Actions sharing an action string overwrite each other. The later entry's info wins but
      // keeps the first one's position.
      actionMap.put(actionKey, actionInfo);
    }

    I1.g_2 actions = new I1.g_2("actions", actionMap);
    // controlsLock must be non-null. Its four flags are nested as their own map under one key.
    I1.g_2 controlsLock = new I1.g_2("controlsLock", J1.C_2.z0(new I1.g_2[]{
      new I1.g_2("prevLocked", this.controlsLock.prevLocked),
      new I1.g_2("playPauseLocked", this.controlsLock.playPauseLocked),
      new I1.g_2("nextLocked", this.controlsLock.nextLocked),
      new I1.g_2("seekLocked", this.controlsLock.seekLocked)
    }));
    return J1.C_2.z0(new I1.g_2[]{packageName, sessionId, state, position, speed, isActive, actions, controlsLock});
  }
}
