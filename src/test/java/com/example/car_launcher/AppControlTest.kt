/*
 * Each test drives MainActivity's method channel through LauncherTest.call. It checks the effect
 * on Robolectric shadows or on DeviceActivityManager: root tasks, force-stopped packages, started
 * services and started activities. The Before step launches with com.music and consumes the first
 * started activity, so later nextStartedActivity reads see only what a test starts.
 */
package com.example.car_launcher

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager
import runner.DeviceActivityManager

@RunWith(RobolectricTestRunner::class)
class AppControlTest : LauncherTest() {
    @Before
    fun start() {
        launch("com.music")
        shadowOf(activity).nextStartedActivity // the HOME start of the first launch, which stops settle()
    }

    @Test
    fun launchAppStartsTheAppOnTheLaunchersDisplayAndKillAppStopsIt() {
        assertEquals(true, call("launchApp", mapOf("packageName" to "com.music")).done)
        // The single root task must sit on the launcher's own display.
        assertEquals(listOf(activity.displayId), DeviceActivityManager.rootTasks.map { it.displayId })
        assertEquals("com.music", DeviceActivityManager.rootTasks[0].topActivity!!.packageName)
        assertEquals(true, call("killApp", mapOf("packageName" to "com.music")).done)
        val am = activity.getSystemService(ActivityManager::class.java)
        // killApp is checked through ShadowActivityManager's force-stop record for the package.
        assertTrue(Shadow.extract<ShadowActivityManager>(am).isPackageForceStopped("com.music"))
    }

    @Test
    fun anEmptyOrBlankPackageNameIsError2() {
        // Empty and whitespace-only names are both rejected with error code 2, for launchApp and
        // killApp alike.
        assertEquals("2", call("launchApp", mapOf("packageName" to "")).error)
        assertEquals("2", call("launchApp", mapOf("packageName" to "  ")).error)
        assertEquals("2", call("killApp", mapOf("packageName" to " ")).error)
    }

    @Test
    fun startServiceOnlyForAnAppShownInAView() {
        val service = mapOf("action" to "go", "packageName" to "com.music", "className" to "com.music.Player")
        // Before the app is shown in any view, startService answers false.
        assertEquals(false, call("startService", service).value)
        // Creating view 1 and launching com.music in it makes the call succeed. The started
        // service must then carry the map's package, class and action.
        call("create", mapOf("id" to 1, "viewType" to "app", "width" to 300.0, "height" to 200.0), "PlatformViews")
        call("launchAppInView", mapOf("viewId" to 1, "packageName" to "com.music"))
        assertEquals(true, call("startService", service).value)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(ComponentName("com.music", "com.music.Player"), started.component)
        assertEquals("go", started.action)
    }

    @Test
    fun launchUrlAndOpenSettingsStartTheirIntents() {
        assertEquals(true, call("launchUrl", mapOf("url" to "https://example.com/a")).done)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a", view.dataString)
        // openSettings must answer success with no error and start the system settings screen.
        val reply = call("openSettings")
        assertEquals(true to null, reply.done to reply.error)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
