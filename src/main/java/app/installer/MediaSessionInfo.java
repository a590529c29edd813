/*
 * Holds one media session's metadata and converts it into an eight-entry map keyed by field name.
 */
package app.installer;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * A media session's metadata: what is playing, its artwork and its duration.
 */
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

  public final Map toMap() {
    // mapOf keeps this insertion order. A null duration is sent as 0L, so the map always holds a
    // number for it. The other fields, artwork included, go in as they are and may be null.
    return MapsKt.mapOf(
      new Pair("packageName", packageName),
      new Pair("sessionId", sessionId),
      new Pair("artist", artist),
      new Pair("album", album),
      new Pair("title", title),
      new Pair("artwork", artwork),
      new Pair("artworkExists", artworkExists),
      new Pair("duration", duration != null ? duration : 0L)
    );
  }
}
