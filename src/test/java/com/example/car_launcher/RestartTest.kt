/*
 * Checks that restart replies 0 at once and starts MainActivity 1000 ms later as the root of a
 * new, cleared task.
 */
package com.example.car_launcher

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestartTest : LauncherTest() {
    @Test
    fun restartRepliesAtOnceAndStartsMainActivityInANewTaskASecondLater() {
        launch()
        // Consuming this start first means the later reads see only what restart starts, so the
        // null at 999 ms proves the delay.
        shadowOf(activity).nextStartedActivity // the first launch's HOME start
        assertEquals(0, call("restart").value)
        advance(999)
        assertNull(shadowOf(activity).nextStartedActivity)
        advance(1)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, MainActivity::class.java), restart.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }
}
