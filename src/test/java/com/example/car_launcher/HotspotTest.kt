/*
 * Checks the hotspot on releases 29 to 33. It covers which controller class MainActivity uses,
 * switching the hotspot on and off, the HotspotAvailable and HotspotEnabled events, moving a
 * running hotspot by maxCompatibility, and stored credentials. start launches and then marks 5 GHz
 * as supported on the Wi-Fi manager's shadow. With that set, the channel shows whether
 * maxCompatibility was applied: 1 with it and 36 without. channel() reads the older access point
 * configuration on 29 and SoftApConfiguration on later releases.
 */
package com.example.car_launcher

import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import runner.DeviceWifi

@RunWith(ParameterizedRobolectricTestRunner::class)
class HotspotTest(private val release: Int) : LauncherTest(release) {
    /**
     * This is read on each use, because activity belongs to whichever launch ran last.
     */
    private val wifi get() = activity.getSystemService(WifiManager::class.java)!!

    /** The access point's channel, from the release's configuration type. */
    private fun channel() = if (release == 29) wifi.wifiApConfiguration.apChannel else wifi.softApConfiguration.channel

    private fun start() {
        launch()
        Shadow.extract<DeviceWifi>(wifi).setIs5GHzBandSupported(true)
    }

    @Test
    fun theHotspotIsSwitchedAndReported() {
        start()
        val control = mapOf(29 to "HotspotController", 30 to "HotspotManager", 33 to "TetheringController")
        // Releases missing from control, 31 and 32, are expected to use HotspotController as well.
        assertEquals(control[release] ?: "HotspotController", activity.hotspotManager.hotspot.javaClass.simpleName)
        assertEquals(listOf(true), events("HotspotAvailable"))
        assertEquals(true, call("hotspotAvailable").value)
        assertEquals(false, call("getHotspotEnabled").value)
        call("setHotspotEnabled", mapOf("enabled" to true, "maxCompatibility" to true))
        assertEquals(true, call("getHotspotEnabled").value)
        assertEquals(1, channel())
        // maxCompatibility is applied only when enabling.
        call("setHotspotEnabled", mapOf("enabled" to false, "maxCompatibility" to false))
        assertEquals(false, call("getHotspotEnabled").value)
        assertEquals(1, channel())
        // The state on start, the AP broadcast and the tethering callback, then the stop.
        assertEquals(listOf(false, true, true, false), events("HotspotEnabled"))
        // Once stopped, the app no longer follows the access point.
        controller.pause().stop()
        // With the activity stopped, these access point broadcasts must add no HotspotEnabled
        // event, so the count stays at the four seen above.
        DeviceWifi.setApState(DeviceWifi.AP_ENABLED)
        settle()
        DeviceWifi.setApState(DeviceWifi.AP_DISABLED)
        assertEquals(4, events("HotspotEnabled").size)
        val apReceivers = shadowOf(activity.application).registeredReceivers.map { it.intentFilter }
        assertEquals(0, apReceivers.count { it.hasAction("android.net.wifi.WIFI_AP_STATE_CHANGED") })
    }

    @Test
    fun maxCompatibilityMovesARunningHotspotTo24GHz() {
        start()
        if (release == 29) {
            // Android 10's channel choice asks WifiManager.isDualBandSupported, which API 35 lacks.
            assertThrows(NoSuchMethodError::class.java) { call("setHotspotEnabled", mapOf("enabled" to true)) }
            return
        }
        call("setHotspotEnabled", mapOf("enabled" to true))
        assertEquals(36, channel())
        // A null error means the change was accepted, and the channel moves from 36 to 1.
        assertEquals(null, call("setHotspotMaxCompatibility", mapOf("maxCompatibility" to true)).error)
        assertEquals(1, channel())
        // Stopped for the change and started again.
        assertEquals(true, call("getHotspotEnabled").value)
        assertEquals(true, events("HotspotEnabled").last())
        call("setHotspotEnabled", mapOf("enabled" to false))
    }

    @Test
    fun credentialsAreStoredAndAMissingKeyIsAnError() {
        start()
        val credentials = mapOf("ssid" to "Car $release", "password" to "secret123")
        assertEquals(null, call("updateHotspotCredentials", mapOf("credentials" to credentials)).error)
        assertEquals(credentials, call("getHotspotCredentials").value)
        // Credentials without a password are refused with the error code "error".
        assertEquals("error", call("updateHotspotCredentials", mapOf("credentials" to mapOf("ssid" to "Car"))).error)
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "release {0}")
        fun releases() = listOf(29, 30, 31, 32, 33)
    }
}
