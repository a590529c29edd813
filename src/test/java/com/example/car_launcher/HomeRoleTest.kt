/*
 * Checks, for releases 29 to 33, which class MainActivity picks to handle the home role, named in
 * gate for each release. It also checks that getIsDefault reads false at first, that setIsDefault
 * succeeds, and that getIsDefault then reads true.
 */
package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

@RunWith(ParameterizedRobolectricTestRunner::class)
class HomeRoleTest(private val release: Int) : LauncherTest(release) {
    @Test
    fun theHomeRoleIsReportedAndRequestedByTheReleasesClass() {
        launch()
        val gate = mapOf(29 to "HomeRoleHolder", 30 to "HomeRoleRequest", 31 to "HomeRoleManager", 32 to "HomeRoleManager", 33 to "HomeRoleHelper")
        assertEquals(gate[release], activity.defaultLauncherHandler.javaClass.simpleName)
        // The device's home role is not held at first; the role service grants the request.
        assertEquals(false, call("getIsDefault").value)
        // Pairing done with error shows that the call was answered and did not fail.
        assertEquals(Pair(true, null), call("setIsDefault").let { it.done to it.error })
        assertEquals(true, call("getIsDefault").value)
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "release {0}")
        fun releases() = listOf(29, 30, 31, 32, 33)
    }
}
