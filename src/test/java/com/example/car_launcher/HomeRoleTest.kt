package com.example.car_launcher

import android.app.role.RoleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(ParameterizedRobolectricTestRunner::class)
class HomeRoleTest(private val release: Int) : LauncherTest(release) {
    @Test
    fun theHomeRoleIsReportedAndRequestedByTheReleasesClass() {
        launch()
        val gate = mapOf(29 to "HomeRoleHolder", 30 to "HomeRoleRequest", 31 to "HomeRoleManager", 32 to "HomeRoleManager", 33 to "HomeRoleHelper")
        assertEquals(gate[release], activity.defaultLauncherHandler.javaClass.simpleName)
        val roles = shadowOf(activity.getSystemService(RoleManager::class.java)!!)
        // No home role on the device: it counts as held, and nothing is requested.
        assertEquals(true, call("getIsDefault").value)
        assertEquals(Pair(true, null), call("setIsDefault").let { it.done to it.error })
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        assertEquals(false, call("getIsDefault").value)
        // The request goes to the role service, which the emulated device does not grant.
        assertEquals(Pair(true, null), call("setIsDefault").let { it.done to it.error })
        assertEquals(false, call("getIsDefault").value)
        roles.addHeldRole(RoleManager.ROLE_HOME)
        assertEquals(true, call("getIsDefault").value)
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "release {0}")
        fun releases() = listOf(29, 30, 31, 32, 33)
    }
}
