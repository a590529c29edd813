/*
 * Checks getInstalledApps, validateApps and validateMinimumRequiredApps against Robolectric's
 * package manager. validateApps compares stored update times with the installed ones, and time()
 * reads the lastUpdateTime that the tests feed back as stored values.
 */
package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagesTest : LauncherTest() {
    private fun time(pkg: String) = activity.packageManager.getPackageInfo(pkg, 0).lastUpdateTime

    @Test
    fun installedAppsAreListedWithVersionAndTime() {
        launch("com.music")
        val apps = call("getInstalledApps").value as List<*>
        // Map equality fails on any extra key, so each listed app must carry exactly these three
        // entries.
        assertEquals(
            mapOf("packageName" to "com.music", "versionName" to "1.0", "lastUpdateTime" to time("com.music")),
            apps.single { (it as Map<*, *>)["packageName"] == "com.music" },
        )
    }

    @Test
    fun validateAppsListsMissingAndOlderButKeepsEqualAndNewer() {
        launch("com.music", "com.maps", "com.radio")
        val held = mapOf(
            "com.music" to time("com.music"), // equal: kept
            "com.maps" to time("com.maps") + 1, // installed is older: listed
            "com.radio" to time("com.radio") - 1, // installed is newer: kept
            "com.gone" to 1, // missing (an Int, as the channel may carry it): listed
        )
        // A package is listed when it is missing or when the installed time is earlier than the
        // stored one, e.g. maps stored at t+1 against installed t. List equality is ordered, and
        // mapOf keeps insertion order.
        assertEquals(listOf("com.maps", "com.gone"), call("validateApps", mapOf("lastUpdateTimes" to held)).value)
    }

    @Test
    fun minimumRequiredAppsNeedEveryPackage() {
        launch("com.music")
        assertEquals(true, call("validateMinimumRequiredApps", mapOf("packageNames" to listOf("com.music"))).value)
        assertEquals(false, call("validateMinimumRequiredApps", mapOf("packageNames" to listOf("com.music", "com.gone"))).value)
    }
}
