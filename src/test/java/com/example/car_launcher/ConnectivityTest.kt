/*
 * Checks, for each release from 29 to 33 given by the parameterized runner, that MainActivity
 * sends a connectivity status map on the Connectivity channel only between start and stop. The
 * test counts the events already present and makes a batch of system changes. It then checks how
 * many maps arrived and which keys the last one has. Finally it stops the activity, checks that
 * its network callbacks and broadcast receivers are gone, and checks that a second batch sends
 * nothing.
 */
package com.example.car_launcher

import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runner.DeviceNetwork

/** Job 20: the status map on the Connectivity channel while the activity is started. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ConnectivityTest(private val release: Int) : LauncherTest(release) {
    @Test
    fun theStatusIsSentWhileStartedOnly() {
        launch()
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Launching may already have sent maps, so only those after this count are checked.
        val before = events("Connectivity").size

        // The network, Wi-Fi (switched by the app), airplane mode and the radio change.
        fun systemChanges() {
            DeviceNetwork.network("wifi")
            call("toggleWifi")
            DeviceNetwork.airplane(true)
            DeviceNetwork.radio(13)
            settle()
        }

        systemChanges()
        val sent = events("Connectivity").drop(before)
        // 29 has no display-info listener; 30 and later do.
        assertEquals(if (release == 29) 3 else 4, sent.size)
        assertEquals(
            setOf("connected", "wifi", "cellular", "wifiEnabled", "airplaneMode", "simState"),
            (sent.last() as Map<*, *>).keys,
        )
        assertEquals(true, (sent.last() as Map<*, *>)["airplaneMode"])

        controller.stop()
        // Stop must have removed every network callback and the Wi-Fi state and airplane mode
        // receivers; otherwise the second batch would add events and the last assertion would
        // fail.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none {
            it.intentFilter.hasAction(WifiManager.WIFI_STATE_CHANGED_ACTION) || it.intentFilter.hasAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        })
        systemChanges()
        assertEquals(before + sent.size, events("Connectivity").size)
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "release {0}")
        fun releases() = listOf(29, 30, 31, 32, 33).map { arrayOf<Any>(it) }
    }
}
