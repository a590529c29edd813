/*
 * Checks the 24-hour clock setting over the MainActivity channel: it starts false, a set value is
 * read back and sent on Time24, and a call without is24 answers with the error code "1".
 */
package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockTest : LauncherTest() {
    @Test
    fun setTime24IsReadBackAndAnnounced() {
        launch()
        assertEquals(false, call("getTime24").value)
        assertEquals(true, call("setTime24", mapOf("is24" to true)).done)
        assertEquals(true, call("getTime24").value)
        assertEquals(listOf<Any?>(true), events("Time24"))
    }

    @Test
    fun aMissingArgumentIsTheCodesOwnError() {
        launch()
        assertEquals("1", call("setTime24", emptyMap<String, Any?>()).error)
    }
}
