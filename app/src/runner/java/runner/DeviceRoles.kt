/*
 * Makes the HOME role count as available alongside Robolectric's own roles, and makes
 * addRoleHolderAsUser always succeed. The call ignores the flags and records the holder through
 * ShadowRoleManager.addRoleHolder. It then reports true on the caller's executor, so the callback
 * runs wherever that executor runs it, not inside the call.
 */
package runner

import android.app.role.RoleManager
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowRoleManager
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Completes Robolectric's emulated RoleManager with the HOME role that every Android 10+ device
 * has, held by no app at first, and the role service, which grants a role that this privileged
 * app asks for with addRoleHolderAsUser and reports the result to the app's callback.
 */
@Implements(RoleManager::class)
class DeviceRoles : ShadowRoleManager() {
    @Implementation
    override fun isRoleAvailable(roleName: String): Boolean = roleName == RoleManager.ROLE_HOME || super.isRoleAvailable(roleName)

    @Implementation
    protected fun addRoleHolderAsUser(
        roleName: String,
        packageName: String,
        flags: Int,
        user: UserHandle,
        executor: Executor,
        callback: Consumer<Boolean>,
    ) {
        addRoleHolder(roleName, packageName, user)
        executor.execute { callback.accept(true) }
    }
}
