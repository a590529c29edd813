/*
 * Forwards metadata and playback changes from the tracker's current controller to its event
 * streams, and asks the tracker to pick a controller again when playback goes inactive or the
 * session ends.
 */
package app.installer

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build

class MediaCallback(private val tracker: MediaSessionTracker)
    : MediaController.Callback() {
    override fun onMetadataChanged(metadata: MediaMetadata?) {
        super.onMetadataChanged(metadata)
        // The controller and its metadata are read from the tracker, not from the argument; if
        // either is null, nothing is sent.
        val c = tracker.controller ?: return
        val data = c.metadata ?: return
        tracker.events.metadata.sendEvent(
            MediaSessionTracker.metadataToInfo(tracker, c.packageName, tracker.sessionId, data)
        )
    }

    override fun onPlaybackStateChanged(state: PlaybackState?) {
        super.onPlaybackStateChanged(state)
        val c = tracker.controller
        if (c != null) {
            c.playbackState?.let {
                tracker.events.playback.sendEvent(
                    MediaSessionTracker.playbackStateToInfo(tracker, c.packageName, tracker.sessionId, it)
                )
            }
        }
        // Re-select the controller when the reported state goes inactive (idle/stopped).
        if (state != null) {
            // Before API 31, isActive is not available, so only the listed states count as active;
            // STATE_PAUSED, for example, falls to false and triggers re-selection.
            val isActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                state.isActive
            } else {
                when (state.state) {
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
            if (!isActive) {
                // With a target package set, the first session of that package is chosen again;
                // otherwise an active session from the live list is preferred.
                tracker.selectController(tracker.targetPackage, null)
            }
        }
    }

    override fun onSessionDestroyed() {
        super.onSessionDestroyed()
        // The current session is gone, so select a controller again.
        tracker.selectController(tracker.targetPackage, null)
    }
}
