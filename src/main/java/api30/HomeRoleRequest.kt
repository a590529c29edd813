/*
 * Checks for and requests the Android HOME role for this app through RoleManager. The RoleManager
 * is looked up again from MainActivity on every call, so nothing is kept between calls. Both paths
 * test availability first: where the role does not exist, isHomeRoleHeld reads true and
 * requestHomeRole does nothing. A role already held also skips the request, so a request goes out
 * only when it could change something.
 */
package api30

import android.app.role.RoleManager
import android.content.Context
import app.garvemex.DefaultLauncherResultConsumer
import com.example.car_launcher.MainActivity
import platform.HomeRoleGate

/**
 * The SDK 30 home-role gate, twin of display2's HomeRoleHolder and display3's HomeRoleManager: it
 * reports whether this app holds the HOME role (a device without that role counts as held) and asks
 * for it, only while it exists and is not held, through the hidden addRoleHolderAsUser, whose result
 * reaches DefaultLauncherResultConsumer(2) on the main executor.
 */
class HomeRoleRequest(private val activity: MainActivity) : HomeRoleGate {
    override val isHomeRoleHeld: Boolean
        get() {
            val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return true
            return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }

    override fun requestHomeRole() {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return
        if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) return
        // The request names this activity's own package and user and returns at once; its outcome
        // arrives later on the main executor.
        roleManager.addRoleHolderAsUser(
            RoleManager.ROLE_HOME,
            activity.packageName,
            0,
            activity.user,
            activity.mainExecutor,
            DefaultLauncherResultConsumer(2),
        )
    }
}
