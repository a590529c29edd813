/*
 * Checks for and requests the home role for this activity's package through RoleManager.
 */
package app.display2

import android.app.role.RoleManager
import android.content.Context
import app.garvemex.DefaultLauncherResultConsumer
import platform.HomeRoleGate
import com.example.car_launcher.MainActivity

class HomeRoleHolder(private val activity: MainActivity) : HomeRoleGate {
    /**
     * Returns true when the device does not offer the home role, so the gate counts as passed
     * there.
     */
    override val isHomeRoleHeld: Boolean
        get() {
            val rm =
                activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
            if (!rm.isRoleAvailable(RoleManager.ROLE_HOME)) return true
            return rm.isRoleHeld(RoleManager.ROLE_HOME)
        }

    /**
     * Does nothing when the role is unavailable or already held. Otherwise it asks RoleManager to
     * add this package as holder for the activity's user, and the result goes to
     * DefaultLauncherResultConsumer on the main executor.
     */
    override fun requestHomeRole() {
        val context = activity
        val roleManager =
            context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return
        if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) return
        roleManager.addRoleHolderAsUser(
            RoleManager.ROLE_HOME,
            context.packageName,
            0,
            context.user,
            context.mainExecutor,
            DefaultLauncherResultConsumer(1),
        )
    }
}
