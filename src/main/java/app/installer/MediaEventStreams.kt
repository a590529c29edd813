package app.installer

/**
 * The three media event streams a MediaSessionTracker reports to.
 */
class MediaEventStreams(
    val metadata: MediaEventStreamHandler,
    val playback: MediaEventStreamHandler,
    val session: MediaEventStreamHandler,
)
