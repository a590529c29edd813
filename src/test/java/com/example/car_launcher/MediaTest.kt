/*
 * Checks the launcher's media methods against a session that Device.play opens for com.music. It
 * looks at what call() replies, what appears on the MediaMetadata, MediaPlayback and MediaSession
 * channels, and which strings reach the session's callback. start() launches com.music before
 * opening the session and keeps its controller. The tests fire that controller's callbacks through
 * Robolectric's shadow and run settle() before reading events.
 */
package com.example.car_launcher

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runner.Device

@RunWith(RobolectricTestRunner::class)
class MediaTest : LauncherTest() {
    /**
     * Strings the session's callback receives, in order; the tests compare this list with the
     * commands they sent.
     */
    private val heard = ArrayList<String>()
    private lateinit var music: MediaController

    @Before
    fun start() {
        launch("com.music")
        music = Device.play("com.music", "Song") { heard.add(it) }
    }

    private fun metadata(title: String) = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, 9000).build()

    private fun state(state: Int, actions: Long) = PlaybackState.Builder().setState(state, 5, 1f).setActions(actions).build()

    private fun locks(prev: Boolean, playPause: Boolean, next: Boolean, seek: Boolean) =
        mapOf("prevLocked" to prev, "playPauseLocked" to playPause, "nextLocked" to next, "seekLocked" to seek)

    /**
     * Kotlin's last() throws NoSuchElementException when the channel has sent nothing, so a
     * missing event fails here.
     */
    private fun last(channel: String) = events(channel).last() as Map<*, *>

    @Test
    fun mediaStartFollowsTheAppsSessionUntilMediaStop() {
        call("mediaStart", mapOf("sessionId" to 1, "packageName" to "com.music"))
        val meta = last("MediaMetadata")
        // The duration is written 9000L, not 9000, because a boxed Long never equals an Integer,
        // so the event must carry a Long.
        assertEquals(listOf("com.music", 1, "Song", 9000L), listOf(meta["packageName"], meta["sessionId"], meta["title"], meta["duration"]))
        assertEquals(PlaybackState.STATE_PLAYING, last("MediaPlayback")["state"])
        assertEquals(locks(true, false, false, true), last("MediaPlayback")["controlsLock"])
        shadowOf(music).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, PlaybackState.ACTION_SEEK_TO))
        shadowOf(music).executeOnMetadataChanged(metadata("Next"))
        settle()
        assertEquals(PlaybackState.STATE_PAUSED, last("MediaPlayback")["state"])
        // ACTION_SEEK_TO is now the only allowed action, so seek unlocks while previous,
        // play/pause and next all lock.
        assertEquals(locks(true, true, true, false), last("MediaPlayback")["controlsLock"])
        assertEquals("Next", last("MediaMetadata")["title"])
        // After mediaStop the session must send nothing more: the count taken here must stay the
        // same after a later metadata change and settle().
        call("mediaStop", mapOf("sessionId" to 1))
        val sent = events("MediaMetadata").size
        shadowOf(music).executeOnMetadataChanged(metadata("Later"))
        settle()
        assertEquals(sent, events("MediaMetadata").size)
    }

    @Test
    fun commandsAndCustomActionsReachTheSession() {
        call("mediaStart", mapOf("sessionId" to 1, "packageName" to "com.music"))
        // Commands 0 to 3 arrive as play, pause, next and previous, and command 4 seeks to pos,
        // here 7, heard as "seek 7".
        for (command in 0..3) call("mediaSendCommand", mapOf("sessionId" to 1, "command" to command))
        call("mediaSendCommand", mapOf("sessionId" to 1, "command" to 4, "pos" to 7))
        call("mediaSendCustomAction", mapOf("sessionId" to 1, "customAction" to "like"))
        assertEquals(listOf("play", "pause", "next", "previous", "seek 7", "like"), heard)
        call("mediaStop", mapOf("sessionId" to 1))
    }

    @Test
    fun noMatchingSessionAndBadCommands() {
        call("mediaStart", mapOf("sessionId" to 2, "packageName" to "com.radio"))
        assertEquals(listOf<Any?>(mapOf("sessionId" to 2)), events("MediaSession"))
        // Errors come back as strings: the unknown command 9 gives "4", and a seek without pos
        // gives "1". The never-started id 99 is answered as done with no error.
        assertEquals("4", call("mediaSendCommand", mapOf("sessionId" to 2, "command" to 9)).error)
        assertEquals("1", call("mediaSendCommand", mapOf("sessionId" to 2, "command" to 4)).error)
        val unknown = call("mediaSendCommand", mapOf("sessionId" to 99, "command" to 9))
        assertEquals(true to null, unknown.done to unknown.error)
        call("mediaStop", mapOf("sessionId" to 2))
    }

    @Test
    fun playButtonsOnlyForAnAppShownInAView() {
        shadowOf(activity).nextStartedActivity // the first launch's HOME start, which stops settle()
        // Without an app view both play buttons are ignored. Once com.music is launched into view
        // 1, each button sends play, and no mediaStart is needed.
        call("playButton", mapOf("packageName" to "com.music"))
        call("playButtonAlt", mapOf("packageName" to "com.music"))
        assertEquals(emptyList<String>(), heard)
        call("create", mapOf("id" to 1, "viewType" to "app", "width" to 300.0, "height" to 200.0), "PlatformViews")
        call("launchAppInView", mapOf("viewId" to 1, "packageName" to "com.music"))
        call("playButton", mapOf("packageName" to "com.music"))
        call("playButtonAlt", mapOf("packageName" to "com.music"))
        assertEquals(listOf("play", "play"), heard)
    }
}
