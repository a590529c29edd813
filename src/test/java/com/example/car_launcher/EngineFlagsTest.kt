/*
 * Checks the two engine switches over the MainActivity channel: both read false at first, and
 * setting one leaves the other unchanged. Both values end up as booleans under newEngineEnabled
 * and impellerEnabled in the mainActivity preferences of device-protected storage.
 */
package com.example.car_launcher

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineFlagsTest : LauncherTest() {
    @Test
    fun engineFlagsDefaultToFalseAndPersistInDeviceProtectedPreferences() {
        launch()
        assertEquals(listOf(false, false), listOf(call("isNewEngineEnabled").value, call("isImpellerEnabled").value))
        call("setNewEngineEnabled", mapOf("enabled" to true))
        assertEquals(listOf(true, false), listOf(call("isNewEngineEnabled").value, call("isImpellerEnabled").value))
        call("setImpellerEnabled", mapOf("enabled" to true))
        assertEquals(true, call("isImpellerEnabled").value)
        val prefs = activity.createDeviceProtectedStorageContext().getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
        assertEquals(listOf(true, true), listOf(prefs.getBoolean("newEngineEnabled", false), prefs.getBoolean("impellerEnabled", false)))
    }
}
