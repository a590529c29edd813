/*
 * Starts a package's launcher activity on a chosen display and keeps, for each hosted display, the
 * package its tasks show. launchAppOnDisplay either focuses and refreshes an existing root task
 * already on that display, or sends a PendingIntent with fullscreen ActivityOptions aimed at that
 * display. Launches onto displays other than the host's leave an entry in pendingLaunchPackages.
 * The companion's updateDisplayPackage, which does nothing unless listening, records a package per
 * display, refreshes the view and notifies the package-changed listener. startListening and
 * stopListening register taskListener with the activity manager at most once.
 */
package app.garvemex

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.PendingIntent
import android.app.WindowConfiguration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import intents.IntentFlags
import app.appview.AppLauncherBase
import app.appview.AppViewApi
import com.example.car_launcher.MainActivity

/**
 * Tracks which package each hosted display shows, driven by task stack events while listening.
 */
class DisplayAppLauncher(activity: MainActivity) : AppLauncherBase(activity) {

    /**
     * Changed only by startListening and stopListening; updateDisplayPackage drops every event
     * while it is false.
     */
    @JvmField
    var listening: Boolean = false

    val taskListener = TaskStackChangeListener(this)

    val activityManager: IActivityManager = ActivityManager.getService()

    val activityTaskManager: IActivityTaskManager = ActivityTaskManager.getService()

    /**
     * Taken from the MainActivity given at construction; lists a package's launcher activities for
     * the host's user.
     */
    val launcherApps: LauncherApps =
        context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Display id to the package shown there; updateDisplayPackage removes a package's old entry
     * before adding it, keeping each package on one display.
     */
    val displayPackages: MutableMap<Int, String> = HashMap()

    /**
     * Display id to the package launched there and not yet seen; never set for the host's own
     * display, and cleared by restoreFocus.
     */
    val pendingLaunchPackages: MutableMap<Int, String> = HashMap()

    override fun removeView(viewId: Int) {
        // Unknown view ids are ignored without calling super.
        val displayInfo = findViewByViewId(viewId) ?: return
        // Without this, a later view given the same display id would have updateDisplayPackage's
        // same-package check skip the first event for the package left here.
        displayPackages.remove(displayInfo.displayId)
        super.removeView(viewId)
    }

    override fun isAppVisible(packageName: String): Boolean {
        // Visible only if a root task resolving to this package is visible and a known view hosts
        // its display.
        val candidateTask = findRootTaskForPackage(packageName) ?: return false
        if (!candidateTask.visible) return false
        // Example: a package visible on display 5 counts only when a view is registered for
        // display 5.
        return findViewByDisplayId(candidateTask.displayId) != null
    }

    /**
     * Unregisters the listener when this object is collected.
     */
    protected fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }

    override fun startListening() {
        // The guard keeps the listener registered at most once.
        if (listening) return
        activityManager.registerTaskStackListener(taskListener)
        listening = true
    }

    override fun startAppOnDisplay(displayId: Int, packageName: String) {
        try {
            // Any Exception, checked or not, becomes a RuntimeException whose message holds the
            // display, the package and the original text; that is the type reportStart catches.
            launchAppOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun startAppOnView(viewId: Int, packageName: String) {
        val target = findViewByViewId(viewId) ?: return
        // Unknown view ids are ignored; the view's setLaunchListener calls back into
        // launchAppOnDisplay through AppStartAction kind 0.
        target.setLaunchListener(packageName, AppStartAction(0, this))
    }

    override fun stopListening() {
        if (!listening) return
        // Each call unregisters at most once, matching the single registration in startListening.
        activityManager.unregisterTaskStackListener(taskListener)
        listening = false
    }

    /**
     * Removes only the first display found showing the package; removal waits until after the loop
     * so the map is not changed while being iterated.
     */
    fun removeDisplayPackage(packageName: String) {
        val tracked = displayPackages
        var matchingKey: Int? = null

        // If several displays held the package, HashMap iteration order decides which entry goes.
        for ((key, value) in tracked.entries) {
            if (value == packageName) {
                matchingKey = key
                break
            }
        }

        if (matchingKey != null) {
            tracked.remove(matchingKey)
        }
    }

    /**
     * Returns the first root task whose resolved component (top, base, original, real activity)
     * belongs to the package, or null.
     */
    fun findRootTaskForPackage(packageName: String): ActivityTaskManager.RootTaskInfo? {
        val taskInfos = activityManager.allRootTaskInfos
        // The list is fetched again on each call; with two root tasks of the same package, only
        // the earlier one in the returned order is found.
        for (candidate in taskInfos) {
            var componentName = candidate.topActivity
            if (componentName == null) {
                componentName = candidate.baseActivity
                if (componentName == null) {
                    componentName = candidate.origActivity
                    if (componentName == null) {
                        componentName = candidate.realActivity
                    }
                }
            }

            // A task whose four component fields are all null resolves to null, which never equals
            // packageName.
            val resolvedPackage = if (componentName != null) {
                componentName.packageName
            } else {
                null
            }

            if (resolvedPackage == packageName) {
                return candidate
            }
        }

        return null
    }

    fun launchAppOnDisplay(displayId: Int, packageName: String) {
        // Display -1 is rejected, and so are blank or whitespace-only package names.
        if (displayId == -1) throw IllegalStateException("start app on invalid display")
        // Both checks throw IllegalStateException, which startAppOnDisplay wraps again with the
        // display and the package.
        if (packageName.trim().length <= 0) {
            throw IllegalStateException("packageName is empty")
        }
        // Launching onto the host's own display drops the package from the tracked display map.
        if (displayId == hostContext().displayId) {
            removeDisplayPackage(packageName)
        }

        val existingTask = findRootTaskForPackage(packageName)
        // Already running on the target display: a hidden task is focused instead of relaunched,
        // and the hosting view is refreshed.
        if (existingTask != null && existingTask.displayId == displayId) {
            if (!existingTask.visible) {
                activityTaskManager.setFocusedRootTask(existingTask.taskId)
            }
            val displayInfo = findViewByDisplayId(displayId) ?: return
            (displayInfo as? AppViewApi)?.refresh()
            return
        }

        // Recorded so restoreFocus can focus the task once it appears on that display.
        if (displayId != hostContext().displayId) {
            pendingLaunchPackages[displayId] = packageName
        }

        // Activities are listed for the host's own user, so a package with no launcher activity
        // for that user ends the launch here.
        val userHandle = hostContext().user
        // Uses the first launcher activity; a package with none returns silently, leaving any
        // pending entry in place.
        val launchIntent = launcherApps.getActivityList(packageName, userHandle)
            ?.takeIf { it.isNotEmpty() }
            ?.let { launcherActivities ->
                Intent("android.intent.action.MAIN")
                    .addCategory("android.intent.category.LAUNCHER")
                    .setComponent(launcherActivities[0].componentName)
            }
            ?: return

        IntentFlags.applyFlags(launchIntent)

        // makeBasic starts from default options; only the display and the windowing mode are set.
        val launchOptions = ActivityOptions.makeBasic()
        launchOptions.setLaunchDisplayId(displayId)
        launchOptions.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)

        // Request code 0 is shared by every package, but the component differs, so each package
        // gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes a matching one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            // The options bundle carries the target display and fullscreen mode into the launch.
            pendingIntent.send(null, 0, null, null, null, null, launchOptions.toBundle())
        } catch (ex: PendingIntent.CanceledException) {
            // The checked CanceledException becomes unchecked here and is wrapped again by
            // startAppOnDisplay.
            throw RuntimeException(ex)
        }
    }

    /**
     * Helpers that take the launcher as an argument, so code holding it can update its maps and
     * reach its managers.
     */
    companion object {
        fun updateDisplayPackage(
            launcherState: DisplayAppLauncher,
            taskId: Int,
            componentName: ComponentName,
            displayId: Int
        ) {
            // Updates are dropped when not listening or when no view hosts the display.
            if (!launcherState.listening) return
            val displayInfo = launcherState.findViewByDisplayId(displayId) ?: return
            val displayPackages = launcherState.displayPackages
            // Nothing changes when the display already shows this package, which avoids a
            // redundant refresh and notification.
            if (displayPackages[displayId] == componentName.packageName) return

            val packageName = componentName.packageName
            // Removes the package from any other display first so it stays tracked on one display.
            launcherState.removeDisplayPackage(packageName)
            // Example: for a package on display 2 that is now seen on display 4, the entry for 2
            // is removed, then 4 is mapped to it.
            displayPackages[displayId] = componentName.packageName

            // Views that do not implement AppViewApi skip the refresh but still get the package
            // name and the notification.
            val appViewHost = displayInfo as? AppViewApi
            if (appViewHost != null) {
                appViewHost.refresh()
            }

            // Set before notifying, so a listener that reads the view's package sees the new one.
            displayInfo.setCurrentPackageName(componentName.packageName)
            // This path always reports started as true.
            launcherState.notifyPackageChanged(
                displayInfo.viewId,
                componentName.packageName,
                true
            )
        }

        /**
         * Example: for root task 7 with children 12 and 13, taskId 12 returns root task 7; an id
         * found nowhere returns null after the full scan.
         */
        fun findRootTaskById(
            launcherState: DisplayAppLauncher,
            taskId: Int
        ): ActivityTaskManager.RootTaskInfo? {
            val taskInfos = launcherState.activityManager.allRootTaskInfos
            // Matches either a root task itself or one of its children, returning the root task in
            // both cases.
            for (taskInfoList in taskInfos) {
                if (taskInfoList.taskId == taskId) {
                    return taskInfoList
                }

                val childTasks = taskInfoList.childTaskIds
                for (childTaskId in childTasks) {
                    if (childTaskId == taskId) {
                        return taskInfoList
                    }
                }
            }

            return null
        }

        fun getActivityManager(launcherState: DisplayAppLauncher): IActivityManager {
            return launcherState.activityManager
        }

        fun getActivityTaskManager(launcherState: DisplayAppLauncher): IActivityTaskManager {
            return launcherState.activityTaskManager
        }

        /**
         * Returns the live map, not a copy, so a caller's changes reach the launcher's own record
         * of pending launches.
         */
        fun getPendingLaunchPackages(launcherState: DisplayAppLauncher): MutableMap<Int, String> {
            return launcherState.pendingLaunchPackages
        }
    }
}
