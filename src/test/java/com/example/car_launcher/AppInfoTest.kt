/*
 * getAppInfo must return non-empty icon bytes, and every other entry must match the installed
 * package's info. This includes iconByteCount, which must equal the icon's length. An uninstalled
 * package must give error 3.
 */
package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInfoTest : LauncherTest() {
    @Test
    fun appInfoGivesVersionTimeAndIconBytes() {
        launch("com.music")
        val info = call("getAppInfo", mapOf("packageName" to "com.music")).value as Map<*, *>
        val icon = info["icon"] as ByteArray
        assertTrue(icon.isNotEmpty())
        assertEquals(
            mapOf(
                "versionName" to "1.0", "versionCode" to 0, "iconByteCount" to icon.size,
                "lastUpdateTime" to activity.packageManager.getPackageInfo("com.music", 0).lastUpdateTime,
            ),
            info - "icon",
        )
        // A package that is not installed is answered with an error.
        assertEquals("3", call("getAppInfo", mapOf("packageName" to "com.none")).error)
    }
}
