/*
 * Starts a package's launcher activity on a chosen display by sending a PendingIntent with
 * fullscreen ActivityOptions aimed at that display. If a root task of that package is already on
 * that display, it instead focuses the task when hidden and refreshes the view. forwardTaskChange,
 * which does nothing unless registered, records the package each hosted display shows, refreshes
 * the view and notifies the package-changed listener. startListening and stopListening register
 * taskListener with the activity manager, and each does nothing when already in that state.
 * Launches onto displays other than the host's leave an entry in pendingLaunchPackages.
 */
package app.display3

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
import android.view.Display
import app.appview.AppLauncherBase
import app.appview.AppViewApi
import app.garvemex.AppStartAction
import com.example.car_launcher.MainActivity
import intents.IntentFlags

/**
 * The launcher of Android 12 and 12L (SDK 31/32): starts apps on the displays of its views and,
 * while registered, follows through its TaskListener which package each display shows, keeping
 * each package on one display at most. The twin of the SDK 33 launcher
 * (app.garvemex.DisplayAppLauncher), built on the same root-task API.
 */
class OverlayAppStarter(activity: MainActivity) : AppLauncherBase(activity) {

    @JvmField
    var registered = false

    val taskListener = TaskListener(this)

    val activityManager: IActivityManager = ActivityManager.getService()

    val taskManager: IActivityTaskManager = ActivityTaskManager.getService()

    /**
     * Taken from the MainActivity given at construction, and used to list a package's launcher
     * activities for the host's user.
     */
    val launcherApps: LauncherApps =
        context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Display id to the package shown there; forwardTaskChange removes a package's old entry before
     * adding it.
     */
    val displayPackages: MutableMap<Int, String> = HashMap()

    /**
     * Display id to the package launched there and not yet seen; never set for the host's own
     * display, and consumed by TaskListener.restoreFocusedTask.
     */
    val pendingLaunchPackages: MutableMap<Int, String> = HashMap()

    /**
     * The activity task manager, which resizes and focuses tasks.
     */
    fun taskControl(): IActivityTaskManager = taskManager

    /**
     * The activity manager, which lists the root tasks.
     */
    fun activityTaskManager(): IActivityManager = activityManager

    override fun removeView(viewId: Int) {
        // Unknown view ids are ignored without calling super.
        val view = findViewByViewId(viewId) ?: return
        // Without this, a later view given the same display id would have forwardTaskChange skip
        // the first event for the package left here.
        displayPackages.remove(view.displayId)
        super.removeView(viewId)
    }

    override fun isAppVisible(packageName: String): Boolean {
        // Example: a package visible on display 5 counts only if a view is registered for display
        // 5; if it is visible on a display no view hosts, this reads false.
        val rootTask = findRootTaskForPackage(packageName) ?: return false
        if (!rootTask.visible) return false
        return findViewByDisplayId(rootTask.displayId) != null
    }

    /**
     * Unregisters the listener when this object is collected.
     */
    protected fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }

    override fun startListening() {
        // Repeated calls register the listener only once.
        if (registered) return
        activityManager.registerTaskStackListener(taskListener)
        registered = true
    }

    override fun stopListening() {
        if (!registered) return
        activityManager.unregisterTaskStackListener(taskListener)
        registered = false
    }

    override fun startAppOnDisplay(displayId: Int, packageName: String) {
        try {
            launchAppOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            // Any Exception, checked or not, becomes a RuntimeException whose message holds the
            // display, the package and the original text; that is the type reportStart catches.
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun startAppOnView(viewId: Int, packageName: String) {
        // An unknown view id starts nothing and returns normally.
        val view = findViewByViewId(viewId) ?: return
        // The view calls back into launchAppOnDisplay through AppStartAction kind 5 once its
        // display exists.
        view.setLaunchListener(packageName, AppStartAction(5, this))
    }

    /**
     * Removes the first display found showing the package.
     */
    fun removeDisplayPackage(packageName: String) {
        var matchingKey: Int? = null
        // Removal waits until after the loop so the map is not changed while it is iterated; if
        // several displays held the package, HashMap order decides which entry goes.
        for ((key, value) in displayPackages) {
            if (value == packageName) {
                matchingKey = key
                break
            }
        }
        if (matchingKey != null) {
            displayPackages.remove(matchingKey)
        }
    }

    /**
     * Returns the first root task whose component (top, base, original, real activity) belongs to
     * the package, or null.
     */
    fun findRootTaskForPackage(packageName: String): ActivityTaskManager.RootTaskInfo? {
        // The list is fetched again on every call, and the first match in its order wins.
        for (rootTask in activityManager.allRootTaskInfos) {
            val componentName = rootTask.topActivity
                ?: rootTask.baseActivity
                ?: rootTask.origActivity
                ?: rootTask.realActivity
            // A task whose four component fields are all null gives a null package, which never
            // equals packageName.
            if (componentName?.packageName == packageName) {
                return rootTask
            }
        }
        return null
    }

    /**
     * Returns the root task that is, or contains, the task, or null.
     */
    fun findRootTaskInfo(taskId: Int): ActivityTaskManager.RootTaskInfo? {
        // Example: for root task 7 with children 12 and 13, taskId 13 returns root task 7; an id
        // found nowhere returns null after the full scan.
        for (rootTask in activityManager.allRootTaskInfos) {
            if (rootTask.taskId == taskId) {
                return rootTask
            }
            for (childTaskId in rootTask.childTaskIds) {
                if (childTaskId == taskId) {
                    return rootTask
                }
            }
        }
        return null
    }

    fun launchAppOnDisplay(displayId: Int, packageName: String) {
        // Both checks throw IllegalStateException, which startAppOnDisplay wraps again; trim makes
        // a whitespace-only name fail too.
        if (displayId == Display.INVALID_DISPLAY) throw IllegalStateException("start app on invalid display")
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
                taskManager.setFocusedRootTask(existingTask.taskId)
            }
            val view = findViewByDisplayId(displayId) ?: return
            (view as? AppViewApi)?.refresh()
            return
        }

        // Recorded so the task can be focused once it appears on that display.
        if (displayId != hostContext().displayId) {
            pendingLaunchPackages[displayId] = packageName
        }

        // Uses the first launcher activity; a package with none returns silently.
        val activityList = launcherApps.getActivityList(packageName, hostContext().user) ?: return
        if (activityList.isEmpty()) return
        val launchIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(activityList[0].componentName)
        IntentFlags.applyFlags(launchIntent)

        // makeBasic starts from default options, and only the display and the windowing mode are
        // set on it.
        val launchOptions = ActivityOptions.makeBasic()
        launchOptions.setLaunchDisplayId(displayId)
        launchOptions.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)

        // FLAG_IMMUTABLE fixes the intent once created, and FLAG_UPDATE_CURRENT makes an existing
        // matching PendingIntent take this intent's extras.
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
     * Records that the display shows the component's package, then refreshes its view and reports
     * the change. Dropped when not registered, without a component, for a display no view hosts,
     * or when the display already shows the package.
     */
    fun forwardTaskChange(taskId: Int, componentName: ComponentName?, displayId: Int) {
        if (!registered) return
        val packageName = componentName?.packageName ?: return
        val view = findViewByDisplayId(displayId) ?: return
        // Example: with display 3 already showing package p, another event for p on 3 returns
        // here, so no refresh or notification repeats.
        if (displayPackages[displayId] == packageName) return

        // If p was mapped to display 2 and now appears on 3, the entry for 2 goes first, so p
        // stays on one display.
        removeDisplayPackage(packageName)
        displayPackages[displayId] = packageName
        (view as? AppViewApi)?.refresh()
        // Set before notifying, so a listener that reads the view's package sees the new one.
        view.setCurrentPackageName(packageName)
        // This path always reports started as true.
        notifyPackageChanged(view.viewId, packageName, true)
    }
}
