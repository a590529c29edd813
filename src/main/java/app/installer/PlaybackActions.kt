package app.installer

/**
 * Which media controls a session locks: a flag is true when the session lacks that action.
 */
data class PlaybackActions(
    @JvmField val prevLocked: Boolean,
    @JvmField val playPauseLocked: Boolean,
    @JvmField val nextLocked: Boolean,
    @JvmField val seekLocked: Boolean,
)
