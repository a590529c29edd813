/*
 * Checks that shareLogs starts a chooser for a zip through ACTION_SEND. The reply stays pending
 * until the chooser answers, whether the user backs out or picks a target.
 */
package com.example.car_launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runner.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareLogsTest : LauncherTest() {
    @Test
    fun shareLogsStartsAChooserForTheZipAndAnswersWhenTheUserBacksOut() {
        launch()
        val reply = call("shareLogs", mapOf("logsPath" to "/data/logs.zip"))
        val started = shadowOf(activity).nextStartedActivityForResult
        val share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(
            listOf(17062003, Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "application/zip", Uri.fromFile(File("/data/logs.zip"))),
            listOf(started.requestCode, started.intent.action, share.action, share.type, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)),
        )
        // A result under a different request code, 17062004, must leave the reply pending. Only
        // the chooser's own answer, followed by settle(), completes it.
        shadowOf(activity).callOnActivityResult(17062004, Activity.RESULT_OK, null)
        assertEquals(false, reply.done)
        Device.choose(activity, started.intent, null)
        settle()
        assertEquals(true, reply.done)
    }

    @Test
    fun theChoosersBroadcastAnswersToo() {
        launch()
        val reply = call("shareLogs", mapOf("logsPath" to "/data/logs.zip"))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        Device.choose(activity, chooser, "com.mail")
        settle()
        assertEquals(true, reply.done)
    }
}
