/*
 * Checks how the launcher reports boot, restarts a service it started, and returns itself to home,
 * driving MainActivity through LauncherTest's launch, settle and call. Boot arrives on the
 * EarlyBoot and Boot channels. When no one listens, BootManager's preferences keep flags whose
 * keys end in "ompleted", and a later listen delivers and clears them. The service and home checks
 * read the next started service or activity from Robolectric's shadow of the application, and each
 * read consumes that entry.
 */
package com.example.car_launcher

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runner.Device

@RunWith(RobolectricTestRunner::class)
class BootTest : LauncherTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun started() = shadowOf(app).nextStartedService?.toUri(0)

    /**
     * The suffix matches both earlyBootCompleted and bootCompleted, so an empty set means no boot
     * is waiting for a listener.
     */
    private fun flags() = BootManager.preferences(app).all.keys.filter { it.endsWith("ompleted") }.toSet()

    @Test
    fun bootIsReportedAtOnceToAListener() {
        launch()
        Device.boot()
        settle()
        // Each channel got exactly one null event, and because listeners were present, no flag was
        // stored.
        assertEquals(listOf(null), events("EarlyBoot"))
        assertEquals(listOf(null), events("Boot"))
        assertEquals(emptySet<String>(), flags())
    }

    @Test
    fun bootIsKeptUntilSomeoneListens() {
        launch()
        val dart = activity.flutterEngine.dartExecutor
        val heard = ArrayList<String>()
        // Cancelling both streams first leaves the boot with no listener, so it has to be kept as
        // flags instead of sent.
        for (channel in listOf("EarlyBoot", "Boot")) dart.cancel("com.example.car_launcher/$channel", null)
        Device.boot()
        settle()
        assertEquals(setOf("earlyBootCompleted", "bootCompleted"), flags())
        for (channel in listOf("EarlyBoot", "Boot")) {
            dart.listen("com.example.car_launcher/$channel", null, object : EventChannel.EventSink {
                override fun success(event: Any?) { heard.add(channel) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun endOfStream() {}
            })
        }
        // Listening delivers the kept events at once, in the loop's order of EarlyBoot then Boot,
        // and removes both flags.
        assertEquals(listOf("EarlyBoot", "Boot"), heard)
        assertEquals(emptySet<String>(), flags())
    }

    @Test
    fun theStartedServiceIsRestartedWhenItIsNotRunning() {
        launch("com.app")
        call("create", mapOf("id" to 1, "viewType" to "app", "width" to 800.0, "height" to 480.0), "PlatformViews")
        call("launchAppInView", mapOf("viewId" to 1, "packageName" to "com.app"))
        val service = Intent("com.app.RUN").setClassName("com.app", "com.app.Player").toUri(0)
        val args = mapOf("action" to "com.app.RUN", "packageName" to "com.app", "className" to "com.app.Player")
        assertEquals(true, call("startService", args).value)
        assertEquals(service, started())
        // Once the activity comes back after a stop, with no running service listed, the intent
        // passed to startService is started again.
        controller.pause().stop().restart()
        assertEquals(service, started())
        // A running service is left alone.
        val running = ActivityManager.RunningServiceInfo().apply { this.service = ComponentName("com.app", "com.app.Player") }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        controller.stop().restart()
        assertEquals(null, started())
    }

    @Test
    fun aHomeAppStartedOtherwiseGoesHome() {
        launch()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(setOf(Intent.CATEGORY_HOME), home.categories)
        assertEquals(app.packageName, home.`package`)
        assertEquals(true, activity.intent.hasCategory(Intent.CATEGORY_HOME))
        // Started as home now, it is not started again.
        controller.pause().stop().restart()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
