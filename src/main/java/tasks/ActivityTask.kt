/*
 * run branches on kind: 10 casts target to MainActivity, and every other kind casts it to
 * MediaSessionTracker. A kind paired with the wrong target therefore throws ClassCastException.
 */
package tasks

import android.content.ComponentName
import android.content.Intent
import app.installer.MediaSessionTracker
import com.example.car_launcher.MainActivity

/**
 * A task posted to the main thread, chosen by [kind]: 10 restarts MainActivity in a new task,
 * 11 pushes the followed media session's current playback state, so its position moves on.
 */
class ActivityTask(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val activity = target as MainActivity
                // makeRestartActivityTask sets NEW_TASK and CLEAR_TASK, so the current task is
                // cleared and MainActivity starts fresh as its root.
                activity.startActivity(
                    Intent.makeRestartActivityTask(ComponentName(activity, MainActivity::class.java))
                )
            }
            else -> {
                val tracker = target as MediaSessionTracker
                // No controller or no playback state sends nothing; the task just returns.
                val controller = tracker.controller ?: return
                val state = controller.playbackState ?: return
                tracker.events.playback.sendEvent(
                    MediaSessionTracker.playbackStateToInfo(tracker, controller.packageName, tracker.sessionId, state)
                )
            }
        }
    }
}
