/*
 * Checks the Wi-Fi, dark mode and SIM toggles against Robolectric's system services, reading back
 * the state each call changed.
 */
package com.example.car_launcher

import android.app.UiModeManager
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemTogglesTest : LauncherTest() {
    @Test
    fun toggleWifiFlipsWifiAndAnswersTheNewState() {
        launch()
        val wifi = activity.getSystemService(WifiManager::class.java)!!
        // The starting state is read, not assumed. Two toggles must first flip Wi-Fi and then
        // restore it, with each reply matching the manager.
        val before = wifi.isWifiEnabled
        assertEquals(!before, call("toggleWifi").value)
        assertEquals(!before, wifi.isWifiEnabled)
        assertEquals(before, call("toggleWifi").value)
        assertEquals(before, wifi.isWifiEnabled)
    }

    @Test
    fun toggleDarkModeSetsTheNightMode() {
        launch()
        val uiMode = activity.getSystemService(UiModeManager::class.java)!!
        call("toggleDarkMode", mapOf("isOn" to true))
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.nightMode)
        call("toggleDarkMode", mapOf("isOn" to false))
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.nightMode)
    }

    @Test
    fun toggleSimAnswersTrue() {
        launch()
        // Only the reply is checked here; no SIM state is read.
        assertEquals(true, call("toggleSim").value)
    }
}
