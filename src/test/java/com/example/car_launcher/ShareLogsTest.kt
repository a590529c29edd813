package com.example.car_launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareLogsTest : LauncherTest() {
    @Test
    fun shareLogsStartsAChooserForTheZipAndAnswersOnItsResult() {
        launch()
        val reply = call("shareLogs", mapOf("logsPath" to "/data/logs.zip"))
        val started = shadowOf(activity).nextStartedActivityForResult
        val share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(
            listOf(17062003, Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "application/zip", Uri.fromFile(File("/data/logs.zip"))),
            listOf(started.requestCode, started.intent.action, share.action, share.type, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)),
        )
        shadowOf(activity).callOnActivityResult(17062004, Activity.RESULT_OK, null)
        assertEquals(false, reply.done)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals(true, reply.done)
    }

    @Test
    fun theChoosersBroadcastAnswersToo() {
        launch()
        val reply = call("shareLogs", mapOf("logsPath" to "/data/logs.zip"))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The chooser tells the IntentSender it was given (on API 35 under EXTRA_CHOOSER_RESULT_INTENT_SENDER).
        chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender::class.java)!!
            .sendIntent(activity, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.mail", "com.mail.Send")), null, null)
        settle()
        assertEquals(true, reply.done)
    }
}
