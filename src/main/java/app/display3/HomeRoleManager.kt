/*
 * Implements the home-role gate for the launcher activity. It queries RoleManager each time the
 * flag is read. When the role is available but not yet held, it asks the system to add this
 * package as the home role holder.
 */
package app.display3

import android.app.role.RoleManager
import android.content.Context
import app.garvemex.DefaultLauncherResultConsumer
import platform.HomeRoleGate
import com.example.car_launcher.MainActivity

class HomeRoleManager(private val activity: MainActivity) : HomeRoleGate {

    override val isHomeRoleHeld: Boolean get() {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        // A device without the home role counts as holding it, so callers see the gate as passed.
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return true
        return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
    }

    override fun requestHomeRole() {
        val ctx: Context = activity
        val roleManager = ctx.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
            && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        ) {
            roleManager.addRoleHolderAsUser(
                RoleManager.ROLE_HOME,
                ctx.packageName,
                0,
                ctx.user,
                ctx.mainExecutor,
                DefaultLauncherResultConsumer(3),
            )
        }
    }
}
