/*
 * Launches apps onto particular displays and tracks which package is showing on each display
 * hosted by the base launcher. displayPackages maps a display id to the package last seen on top
 * there. pendingPackages remembers a launch requested for a display other than the host activity's
 * until the task-stack listener consumes it. launchOnDisplay either refocuses an existing stack on
 * the target display or sends a launcher intent with display-bound activity options. Task-stack
 * events arrive through TaskStackChangeListener and reach onTopActivityChanged, which acts only
 * while registered is true; startListening sets that flag and stopListening clears it.
 */
package app.display2

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.PendingIntent
import android.app.WindowConfiguration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.view.Display
import app.garvemex.AppStartAction
import com.example.car_launcher.MainActivity
import intents.IntentFlags
import app.appview.AppLauncherBase
import app.appview.AppViewApi
import app.text.StringChecks

class SecondaryDisplayController(activity: MainActivity) : AppLauncherBase(activity) {
    val activityManager = ActivityManager.getService()
    val activityTaskManager = ActivityTaskManager.getService()
    @JvmField
    var registered = false
    val taskListener = TaskStackChangeListener(this)
    val launcherApps: LauncherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Keyed by display id. onTopActivityChanged removes a package from other keys before storing
     * it, so through that path a package is listed under one display only.
     */
    val displayPackages = HashMap<Int, String>()
    /**
     * Written only for launches to a display other than the host activity's, and removed by the
     * listener's focus-restoring step.
     */
    val pendingPackages = HashMap<Int, String>()

    override fun removeView(displayId: Int) {
        // Without a host for the id, nothing is removed and the base removeView is not called.
        val host = findHost(displayId) ?: return
        displayPackages.remove(host.displayId)
        super.removeView(displayId)
    }

    override fun isAppVisible(packageName: String): Boolean {
        // Visible means the package is on top of a visible stack whose display has a host.
        val stackInfo = findStackInfoByPackage(packageName) ?: return false
        if (!stackInfo.visible) {
            return false
        }

        return getHost(stackInfo.displayId) != null
    }

    override fun startListening() {
        // The flag turns repeated start or stop calls into no-ops instead of double registrations.
        if (registered) {
            return
        }
        activityManager.registerTaskStackListener(taskListener)
        registered = true
    }

    override fun startAppOnDisplay(displayId: Int, packageName: String) {
        try {
            launchOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            // Any failure, including the validation errors in launchOnDisplay, is rethrown with
            // the display and package in the message.
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun startAppOnView(displayId: Int, packageName: String) {
        val host = findHost(displayId) ?: return
        // The launch does not start here; it is handed to the host as a listener for that package.
        host.setLaunchListener(packageName, AppStartAction(3, this))
    }

    override fun stopListening() {
        if (!registered) {
            return
        }
        activityManager.unregisterTaskStackListener(taskListener)
        registered = false
    }

    fun removeDisplayPackage(packageName: String) {
        var displayId: Int? = null
        // Only the first entry holding the package is removed.
        for ((key, value) in displayPackages) {
            if (value == packageName) {
                displayId = key
                break
            }
        }
        if (displayId != null) {
            displayPackages.remove(displayId)
        }
    }

    fun findStackInfoByTask(taskId: Int): ActivityManager.StackInfo? {
        for (info in activityManager.allStackInfos) {
            // A stack matches either by its own id or by containing the task id, and the first
            // match in allStackInfos order wins.
            if (info.stackId == taskId) {
                return info
            }
            for (task in info.taskIds) {
                if (task == taskId) {
                    return info
                }
            }
        }
        return null
    }

    fun findStackInfoByPackage(packageName: String): ActivityManager.StackInfo? {
        for (info in activityManager.allStackInfos) {
            // Only the top activity is compared, so a package running beneath another activity in
            // a stack is not found.
            if (info.topActivity?.packageName == packageName) {
                return info
            }
        }
        return null
    }

    fun launchOnDisplay(displayId: Int, packageName: String) {
        if (displayId == Display.INVALID_DISPLAY) {
            throw IllegalStateException("start app on invalid display")
        }
        // Whitespace-only names count as empty.
        if (StringChecks.trim(packageName).toString().length <= 0) {
            throw IllegalStateException("packageName is empty")
        }
        if (displayId == hostActivity().displayId) {
            // Launching onto the host activity's own display drops the package's display mapping.
            removeDisplayPackage(packageName)
        }
        val stackInfo = findStackInfoByPackage(packageName)
        // Example: a package already on top of display 2 and asked for display 2 is focused if
        // hidden and its host refreshed, with no new launch. The same package on display 0 falls
        // through and is launched on 2.
        if (stackInfo != null && stackInfo.displayId == displayId) {
            if (!stackInfo.visible) {
                activityTaskManager.setFocusedStack(stackInfo.stackId)
            }
            val host = getHost(displayId) ?: return
            (host as? AppViewApi)?.refresh()
            return
        }
        if (displayId != hostActivity().displayId) {
            // The listener later compares this entry with the package that reaches the top on that
            // display and focuses its stack on a match.
            pendingPackages[displayId] = packageName
        }
        val activityList =
            launcherApps.getActivityList(packageName, hostActivity().user) ?: return
        if (activityList.isEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        intent.component = activityList[0].componentName
        IntentFlags.applyFlags(intent)
        val makeBasic = ActivityOptions.makeBasic()
        // The options bundle carries the target display and fullscreen mode, and send passes it
        // along with the intent.
        makeBasic.setLaunchDisplayId(displayId)
        makeBasic.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)
        try {
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ).send(
                null,
                0,
                null,
                null,
                null,
                null,
                makeBasic.toBundle()
            )
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled PendingIntent becomes an unchecked exception, which startAppOnDisplay
            // then wraps again.
            throw RuntimeException(e)
        }
    }

    protected fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }

    companion object {

        fun onTopActivityChanged(
            controller: SecondaryDisplayController,
            taskId: Int,
            activity: ComponentName,
            displayId: Int,
        ) {
            // Reports are dropped after stopListening.
            if (!controller.registered) return
            // Reports for displays without a host are ignored.
            val host = controller.getHost(displayId) ?: return
            // Nothing happens when the display already shows this package, so repeated reports do
            // not refresh the view.
            if (controller.displayPackages[displayId] != activity.packageName) {
                // Removing the package from any other display first keeps it mapped to one display
                // only.
                controller.removeDisplayPackage(activity.packageName)
                controller.displayPackages[displayId] = activity.packageName
                (host as? AppViewApi)?.refresh()
                host.setCurrentPackageName(activity.packageName)
                controller.updateView(host.viewId, activity.packageName, true)
            }
        }
    }
}
