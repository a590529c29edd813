/*
 * Reports and requests the Android home role for the given activity through RoleManager. The
 * getter treats a device without a home role as if the role were held. The request runs only when
 * the role exists and is not yet held, and its result goes to DefaultLauncherResultConsumer(0) on
 * the main executor.
 */
package app.garvemex

import android.app.role.RoleManager
import com.example.car_launcher.MainActivity
import platform.HomeRoleGate

class HomeRoleHelper(private val activity: MainActivity) : HomeRoleGate {
    override val isHomeRoleHeld: Boolean
        get() {
            val roleManager = activity.getSystemService("role") as RoleManager
            // With no home role on the platform this reports true, so requestHomeRole is never
            // needed there.
            if (!roleManager.isRoleAvailable("android.app.role.HOME")) {
                return true
            }
            return roleManager.isRoleHeld("android.app.role.HOME")
        }

    override fun requestHomeRole() {
        val roleManager = activity.getSystemService("role") as RoleManager
        if (roleManager.isRoleAvailable("android.app.role.HOME") && !roleManager.isRoleHeld("android.app.role.HOME")) {
            val packageName = activity.packageName
            val user = activity.getUser()
            val mainExecutor = activity.getMainExecutor()
            // Adds this package as home role holder for the activity's user with flags 0; the
            // outcome is delivered on the main thread.
            roleManager.addRoleHolderAsUser(
                "android.app.role.HOME",
                packageName,
                0,
                user,
                mainExecutor,
                DefaultLauncherResultConsumer(0)
            )
        }
    }
}
