/*
 * Checks how MainActivity lists launchable apps over the MainActivity channel and reports package
 * changes on the Packages channel. Apps are put on the emulated device by launch or
 * Device.install. Replies are lists of maps keyed by packageName, which byPackage turns into one
 * map for lookup. The change test shows that an app's icons are sent only when the app is new or
 * its held lastUpdateTime differs from the device's.
 */
package com.example.car_launcher

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import runner.Device

@RunWith(RobolectricTestRunner::class)
class LaunchableAppsTest : LauncherTest() {
    private fun time(pkg: String) = activity.packageManager.getPackageInfo(pkg, 0).lastUpdateTime

    @Suppress("UNCHECKED_CAST")
    private fun byPackage(value: Any?) = (value as List<Map<String, Any?>>).associateBy { it["packageName"] }

    @Test
    fun launchableAppsAreListedWithIcons() {
        launch("com.music", "com.maps")
        val apps = byPackage(call("getLaunchableApps").value)
        assertEquals(setOf("com.music", "com.maps"), apps.keys)
        assertEquals(time("com.music"), apps["com.music"]!!["lastUpdateTime"])
        assertEquals(true, apps.values.all { app -> app.containsKey("label") && listOf("icon", "iconPreset", "iconList").all { app[it] is ByteArray } })
    }

    @Test
    fun changesSendIconsOnlyForChangedAndNewApps() {
        launch("com.music", "com.maps", "com.radio")
        // com.music is held at its real time, com.maps at 5 ms off, and com.radio not at all, so
        // only com.music comes back without an icon.
        val held = mapOf("com.music" to time("com.music"), "com.maps" to time("com.maps") + 5)
        val apps = byPackage(call("getLaunchableAppsChanges", mapOf("lastUpdateTimes" to held)).value)
        assertEquals(mapOf("com.music" to false, "com.maps" to true, "com.radio" to true), apps.mapValues { "icon" in it.value })
    }

    @Test
    fun oneLaunchableAppIsDescribedAndAGoneOneIsAnError() {
        launch("com.music")
        assertEquals("com.music", (call("getLaunchableApp", mapOf("packageName" to "com.music")).value as Map<*, *>)["packageName"])
        // A package that isn't installed answers with the error code "3".
        assertEquals("3", call("getLaunchableApp", mapOf("packageName" to "com.gone")).error)
    }

    @Test
    fun statesTellWhichAppsAreLaunchable() {
        launch("com.music")
        assertEquals(
            mapOf("com.music" to true, "com.gone" to false),
            call("getLaunchableStates", mapOf("packageNames" to listOf("com.music", "com.gone"))).value,
        )
    }

    @Test
    fun packagesEventReportsInstallUpdateAndRemovalButNeverThisApp() {
        launch("com.music")
        Device.install("com.maps")
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.maps", false)
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.music", true) // an update: its REMOVED half
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.music", true)
        Device.remove("com.maps")
        settle()
        broadcast(Intent.ACTION_PACKAGE_ADDED, activity.packageName, true)
        // The install of com.maps is action 0, and the REMOVED and ADDED pair of com.music becomes
        // a single action 2. The removal of com.maps is action 1 with no app map, and this app's
        // own package adds nothing.
        assertEquals(
            listOf(Triple(0, "com.maps", "com.maps"), Triple(2, "com.music", "com.music"), Triple(1, "com.maps", null)),
            events("Packages").map {
                val event = it as Map<*, *>
                Triple(event["action"], event["packageName"], (event["app"] as Map<*, *>?)?.get("packageName"))
            },
        )
    }

    private fun broadcast(action: String, pkg: String, replacing: Boolean) {
        Device.announce(action, pkg, replacing)
        settle()
    }
}
