/*
 * Follows one media session on the device, relays its metadata and playback state to Flutter event
 * streams, and exposes transport controls on it. start registers for active-session changes,
 * selects a controller and starts a one-second timer; stop undoes all of that. selectController is
 * the one place that swaps the followed controller: it detaches MediaCallback from the old one,
 * picks a new one, sends its current state and then attaches the callback. MediaCallback calls
 * back into selectController when playback stops or the session ends.
 */
package app.installer

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build

import com.example.car_launcher.MainActivity

import java.io.ByteArrayOutputStream
import java.util.Timer

class MediaSessionTracker(private val activity: MainActivity, val sessionId: Int, val events: MediaEventStreams) {

    /**
     * The !! throws at construction if the service is unavailable.
     */
    private val sessionManager = activity.getSystemService(MediaSessionManager::class.java)!!
    /**
     * The followed session, or null when there is none; within this class only selectController
     * and stop assign it.
     */
    var controller: MediaController? = null
    @JvmField
    var resources: Resources? = null
    private val sessionsListener = SessionsChangedListener(this)
    private var pollTimer: Timer? = null
    private val controllerCallback = MediaCallback(this)
    /**
     * Guards start so that a second call first runs stop, and the listener is never registered
     * twice.
     */
    private var listening = false
    @JvmField
    var targetPackage: String? = null

    val context: Context
        get() = activity

    fun start(targetPackage: String?) {
        if (listening) {
            stop()
        }
        this.targetPackage = targetPackage
        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, null)
        // Passing null makes selectController read the live active-session list.
        selectController(this.targetPackage, null)
        // Only one timer exists; it first runs after 1000 ms and then every 1000 ms until stop
        // cancels it.
        if (pollTimer == null) {
            pollTimer = Timer()
            pollTimer?.schedule(DelayedRefreshTask(this), 1000, 1000)
        }
        listening = true
    }

    fun stop() {
        // The callback is unregistered before the controller is dropped, so the old session stops
        // reporting to this tracker.
        controller?.unregisterCallback(controllerCallback)
        controller = null
        resources = null
        targetPackage = null
        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener)
        pollTimer?.cancel()
        pollTimer = null
        listening = false
    }

    /**
     * Pick the controller to follow from [controllers] (or from the live active
     * sessions list if [controllers] is null). When [packageName] is non-null the first
     * session of that package is taken; otherwise a controller whose playback state
     * reports active is preferred, falling back to the first controller in the set.
     */
    fun selectController(packageName: String?, controllers: List<MediaController>?) {
        // Detach first so the outgoing session cannot call MediaCallback after it is replaced.
        controller?.unregisterCallback(controllerCallback)
        controller = null
        resources = null

        // An empty list, whether passed in or live, leaves controller null.
        val candidates = controllers ?: sessionManager.getActiveSessions(null)
        controller = if (packageName != null) {
            // Example: two sessions from the target package give the first one, even if only the
            // second is playing.
            candidates.filter { it.packageName == packageName }.getOrNull(0)
        } else {
            val active = candidates.filter {
                val s = it.playbackState ?: return@filter false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    s.isActive
                } else {
                    when (s.state) {
                        PlaybackState.STATE_PLAYING,
                        PlaybackState.STATE_FAST_FORWARDING,
                        PlaybackState.STATE_REWINDING,
                        PlaybackState.STATE_SKIPPING_TO_NEXT,
                        PlaybackState.STATE_SKIPPING_TO_PREVIOUS,
                        PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM,
                        PlaybackState.STATE_BUFFERING,
                        PlaybackState.STATE_CONNECTING -> true
                        else -> false
                    }
                }
            }
            // Example: with session A paused and B playing, B is chosen; if none is active, A is
            // taken as the first candidate.
            active.getOrNull(0) ?: candidates.getOrNull(0)
        }

        val c = controller
        if (c == null) {
            // With nothing to follow, the session stream gets a map holding only sessionId.
            events.session.sink?.success(mapOf("sessionId" to sessionId))
        } else {
            resources = try {
                // Loaded on each selection; a package that has disappeared yields null resources
                // rather than an error.
                activity.packageManager.getResourcesForApplication(c.packageName)
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }
        // The current metadata and playback state are sent right away, since the callback reports
        // only later changes.
        c?.metadata?.let {
            events.metadata.sendEvent(metadataToInfo(this, c.packageName, sessionId, it))
        }
        c?.playbackState?.let {
            events.playback.sendEvent(playbackStateToInfo(this, c.packageName, sessionId, it))
        }
        // Registered last, so the callback is attached only to the newly chosen controller.
        c?.registerCallback(controllerCallback)
    }

    companion object {
        /**
         * Prefers album art over generic art for both the bitmap and its URI; hasAlbumCover is
         * true if either exists, but only the bitmap is encoded and passed on.
         */
        fun metadataToInfo(
            tracker: MediaSessionTracker,
            packageName: String,
            sessionId: Int,
            metadata: MediaMetadata
        ): MediaSessionInfo {
            val art: Bitmap? = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
            val artUri = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
                ?: metadata.getString(MediaMetadata.METADATA_KEY_ART_URI)
            val hasAlbumCover = artUri != null || art != null

            val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
            val album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
            val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE)

            // Encodes the bitmap at quality 100 into a byte array; the result is null when no
            // bitmap is present.
            val albumCoverDrawable = art?.let {
                val stream = ByteArrayOutputStream()
                // WEBP_LOSSLESS is API 30+; below that fall back to WEBP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    it.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, stream)
                } else {
                    @Suppress("DEPRECATION")
                    it.compress(Bitmap.CompressFormat.WEBP, 100, stream)
                }
                stream.toByteArray()
            }

            // A missing duration reads as 0.
            val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
            return MediaSessionInfo(
                packageName, sessionId, artist, album,
                title, albumCoverDrawable, hasAlbumCover, duration
            )
        }

        fun playbackStateToInfo(
            tracker: MediaSessionTracker,
            packageName: String,
            sessionId: Int,
            state: PlaybackState
        ): PlaybackStateInfo {
            // Each flag is true when the action is missing: 0x200 play/pause, 0x4 play, 0x2 pause,
            // 0x10 previous, 0x20 next, 0x100 seek
            val playPauseLocked = (state.actions and PlaybackState.ACTION_PLAY_PAUSE) == 0L
            val playLocked = (state.actions and PlaybackState.ACTION_PLAY) == 0L
            val pauseLocked = (state.actions and PlaybackState.ACTION_PAUSE) == 0L
            val prevLocked = (state.actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS) == 0L
            // Playback counts as locked only when all three play controls are missing. Example:
            // actions holding only ACTION_PLAY and ACTION_PAUSE give playPauseLocked true but
            // playbackLocked false, while prevLocked, nextLocked and seekLocked are true.
            val playbackLocked = playPauseLocked && playLocked && pauseLocked
            val nextLocked = (state.actions and PlaybackState.ACTION_SKIP_TO_NEXT) == 0L
            val seekLocked = (state.actions and PlaybackState.ACTION_SEEK_TO) == 0L
            val lockState = PlaybackActions(prevLocked, playbackLocked, nextLocked, seekLocked)
            val current = state.state
            val position = state.position
            val playbackSpeed = state.playbackSpeed
            // The same API 31 split as in selectController, applied to the state being converted.
            val isActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                state.isActive
            } else {
                when (current) {
                    PlaybackState.STATE_PLAYING,
                    PlaybackState.STATE_FAST_FORWARDING,
                    PlaybackState.STATE_REWINDING,
                    PlaybackState.STATE_SKIPPING_TO_NEXT,
                    PlaybackState.STATE_SKIPPING_TO_PREVIOUS,
                    PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM,
                    PlaybackState.STATE_BUFFERING,
                    PlaybackState.STATE_CONNECTING -> true
                    else -> false
                }
            }
            return PlaybackStateInfo(tracker, packageName, sessionId, current, position, playbackSpeed,
                isActive, state.customActions, lockState)
        }
    }

    /**
     * Each transport call does nothing when no controller is selected.
     */
    fun pause() {
        controller?.transportControls?.pause()
    }

    fun play() {
        controller?.transportControls?.play()
    }

    fun seekTo(seekTo: Long) {
        controller?.transportControls?.seekTo(seekTo)
    }

    fun sendCustomAction(actionName: String) {
        controller?.transportControls?.sendCustomAction(actionName, null)
    }

    fun skipToNext() {
        controller?.transportControls?.skipToNext()
    }

    fun skipToPrevious() {
        controller?.transportControls?.skipToPrevious()
    }
}
