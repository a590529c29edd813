/*
 * Checks the launcher's watch on other apps' tasks for releases 29 to 33. A crash of an app shown
 * in a task is sent on AppState, and a crash of an app without a visible task is not. An ANR wait
 * is counted once and ends when the activity is destroyed. On 33 the app runs in a platform view
 * with id 1, and on 31 and 32 it is launched with no view.
 */
package com.example.car_launcher

import android.view.WindowManager.LayoutParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import runner.DeviceActivityManager

@RunWith(ParameterizedRobolectricTestRunner::class)
class CrashWatchTest(private val release: Int) : LauncherTest(release) {
    @Test
    fun aCrashOfAVisibleAppIsReported() {
        launch("com.app")
        // The and-mask keeps only these three bits, so the check passes whatever other flags the
        // window has.
        val flags = LayoutParams.FLAG_NOT_TOUCH_MODAL or LayoutParams.FLAG_SPLIT_TOUCH or LayoutParams.FLAG_HARDWARE_ACCELERATED
        assertEquals(flags, activity.window.attributes.flags and flags)
        if (release <= 30) {
            // Android 10/11 look the app's stack up with getAllStackInfos, which API 35 lacks.
            assertThrows(NoSuchMethodError::class.java) { DeviceActivityManager.crash("com.app") }
            return
        }
        val viewId = if (release == 33) {
            call("create", mapOf("id" to 1, "viewType" to "app", "width" to 800.0, "height" to 480.0), "PlatformViews")
            call("launchAppInView", mapOf("viewId" to 1, "packageName" to "com.app"))
            1
        } else {
            // 31/32 make no view on API 35 (IWindowManager.dontOverrideDisplayInfo): the app runs
            // on the launcher's display, where no view is.
            call("launchApp", mapOf("packageName" to "com.app"))
            -1
        }
        assertEquals(true, DeviceActivityManager.crash("com.app"))
        settle()
        // viewId is 1 when the app ran in the platform view and -1 when it was launched without
        // one; appStarted is false and crashed is true.
        val crashed = mapOf("viewId" to viewId, "packageName" to "com.app", "appStarted" to false, "crashed" to true)
        assertEquals(crashed, events("AppState").last())
        // An app without a visible task is not reported.
        val before = events("AppState").size
        assertEquals(true, DeviceActivityManager.crash("com.hidden"))
        settle()
        assertEquals(before, events("AppState").size)
    }

    @Test
    fun anAnrWaitsOnceAndDestroyEndsTheWatch() {
        launch()
        DeviceActivityManager.showTask("com.app", 0)
        // The id of the only root task is used as the process id passed to notResponding.
        val pid = DeviceActivityManager.rootTasks.single().taskId
        // The expected answers run 1 for the first wait, 0 once another app is in front, and null
        // after destroy has ended the watch.
        assertEquals(1, DeviceActivityManager.notResponding(pid))
        // Another app comes to the front: the wait of a process that still runs is kept.
        DeviceActivityManager.showTask("com.other", 0)
        assertEquals(0, DeviceActivityManager.notResponding(pid))
        controller.pause().stop().destroy()
        assertEquals(null, DeviceActivityManager.notResponding(pid))
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "release {0}")
        fun releases() = listOf(29, 30, 31, 32, 33)
    }
}
