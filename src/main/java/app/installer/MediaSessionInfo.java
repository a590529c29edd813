package app.installer;

import java.util.Map;

// 媒体会话的多媒体信息
public final class MediaSessionInfo implements SessionSource {
  public final String packageName;
  public final int sessionId;
  public final String artist;
  public final String album;
  public final String title;
  public final byte[] artwork;
  public final boolean artworkExists;
  public final Long duration;

  public MediaSessionInfo(String packageName, int sessionId, String artist, String album, String title, byte[] artwork, boolean artworkExists, Long duration) {
    this.packageName = packageName;
    this.sessionId = sessionId;
    this.artist = artist;
    this.album = album;
    this.title = title;
    this.artwork = artwork;
    this.artworkExists = artworkExists;
    this.duration = duration;
  }

  /**
   * A null duration is sent as 0L, so that key never holds null. Every other field passes through
   * unchanged and may be null, artwork included.
   */
  public final Map toMap() {
    return J1.C_2.z0(
      new I1.g_2("packageName", packageName),
      new I1.g_2("sessionId", sessionId),
      new I1.g_2("artist", artist),
      new I1.g_2("album", album),
      new I1.g_2("title", title),
      new I1.g_2("artwork", artwork),
      new I1.g_2("artworkExists", artworkExists),
      new I1.g_2("duration", duration != null ? duration : 0L)
    );
  }
}
