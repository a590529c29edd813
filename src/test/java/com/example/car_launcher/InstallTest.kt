/*
 * Checks MainActivity's package calls. installApp answers what the package installer reports for a
 * file, and deleteApp is true only while the package is installed. Installer sessions are sent on
 * InstallerSession and compared here as lists of session id, type, package and progress. Only
 * sessions whose installer package is installed, here com.store, are reported, and a session of an
 * unknown installer adds nothing.
 */
package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import runner.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallTest : LauncherTest() {
    private val installer get() = activity.packageManager.packageInstaller

    @Test
    fun installAppAnswersWhatTheInstallerReports() {
        launch()
        // A 3000-byte file installs, and once it is emptied, the same path is expected to fail.
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(3000)) }
        assertEquals(true, call("installApp", mapOf("filepath" to apk.path)).value)
        apk.writeBytes(ByteArray(0))
        assertEquals(false, call("installApp", mapOf("filepath" to apk.path)).value)
        // A file that can't be read: the session is abandoned, not committed.
        assertEquals(false, call("installApp", mapOf("filepath" to apk.path + ".missing")).value)
    }

    @Test
    fun deleteAppIsTrueOnlyWhenTheDeviceDeletes() {
        launch("com.music")
        assertEquals(true, call("deleteApp", mapOf("packageName" to "com.music")).value)
        // The second delete finds the package already gone.
        assertEquals(false, call("deleteApp", mapOf("packageName" to "com.music")).value)
    }

    @Test
    fun sessionsOfAnInstalledInstallerAreReportedAndOthersNot() {
        launch("com.store")
        Device.session("com.unknown", "com.radio")
        val id = Device.store("com.store", "com.maps")
        // This runs the main looper 100 ms ahead so that delayed session events can arrive.
        advance(100)
        assertEquals(listOf(listOf(id, 0, "com.maps", 0f), listOf(id, 2, "com.maps", 0.5f), listOf(id, 3, "com.maps", 1f)), sessionEvents())
    }

    @Test
    fun checkInstallerSessionsReportsProgressThenTheEndOfACommittedSession() {
        launch("com.store")
        val open = Device.session("com.store", "com.radio")
        shadowOf(installer).setSessionProgress(open, 0.5f)
        val committed = Device.store("com.store", "com.maps")
        // Sessions are passed as a map from the session id, as a string, to the package name.
        call("checkInstallerSessions", mapOf("sessions" to mapOf("$open" to "com.radio", "$committed" to "com.maps")))
        assertEquals(listOf(listOf(open, 2, "com.radio", 0.5f), listOf(committed, 3, "com.maps", 1f)), sessionEvents().takeLast(2))
    }

    private fun sessionEvents() = events("InstallerSession").map {
        val event = it as Map<*, *>
        listOf(event["sessionId"], event["type"], event["packageName"], event["progress"])
    }
}
