/*
 * Launches apps onto the displays of the launcher's views and keeps two per-display maps.
 * launchOnDisplay sends a launcher intent with a target display through a PendingIntent. It
 * records launches off the host's display in pendingPackages. TaskActions is registered with
 * IActivityManager between startListening and stopListening, and posts its task-stack events to
 * the UI thread with runOnUiThread. There, onTopActivityChanged updates displayPackages and the
 * hosting view, while restoreFocus consumes pendingPackages to focus a freshly launched stack.
 * Every stack lookup queries allStackInfos afresh rather than caching it.
 */
package app.garvemex.system

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.PendingIntent
import android.app.TaskStackListener
import android.app.WindowConfiguration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.view.Display
import app.appview.AppLauncherBase
import app.appview.AppViewApi
import app.garvemex.AppStartAction
import app.garvemex.ViewCleanupTask
import com.example.car_launcher.MainActivity
import intents.IntentFlags

/**
 * The launcher of Android 11 (SDK 30): starts apps on the displays of its views and, while
 * registered, follows through its TaskActions listener which package each display shows, keeping
 * each package on one display at most. The twin of the SDK 29 launcher
 * (display2.SecondaryDisplayController), built on the same stack API; not to be confused with
 * ProcessTracker, which follows crashes.
 */
class TaskController(activity: MainActivity) : AppLauncherBase(activity) {
    /**
     * Fetched once at construction and reused for every stack query, focus change and listener
     * registration.
     */
    val activityManager: IActivityManager = ActivityManager.getService()
    val activityTaskManager: IActivityTaskManager = ActivityTaskManager.getService()

    /**
     * Pairs registration with unregistration and gates onTopActivityChanged, so events posted
     * after stopListening are dropped.
     */
    @JvmField
    var registered = false
    /**
     * A single instance, so the object unregistered is the one registered.
     */
    val taskListener = TaskActions(this)
    val launcherApps: LauncherApps =
        context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Display id to the package last reported on top of that display; onTopActivityChanged keeps
     * each package on at most one display.
     */
    val displayPackages = HashMap<Int, String>()

    /**
     * Display id to a package launched there; consumed by the next description change of a visible
     * task on that display.
     */
    val pendingPackages = HashMap<Int, String>()

    override fun removeView(viewId: Int) {
        val host = findViewByViewId(viewId) ?: return
        // Only displayPackages is cleared; a pendingPackages entry for the display stays until a
        // description change consumes it.
        displayPackages.remove(host.displayId)
        super.removeView(viewId)
    }

    override fun isAppVisible(packageName: String): Boolean {
        // Only the first stack topped by the package is checked; it must be visible and on a
        // display that some view hosts.
        val stackInfo = findStackInfoByPackage(packageName) ?: return false
        if (!stackInfo.visible) {
            return false
        }
        return findViewByDisplayId(stackInfo.displayId) != null
    }

    override fun startListening() {
        // Repeated calls return here, so the listener is never registered twice.
        if (registered) {
            return
        }
        activityManager.registerTaskStackListener(taskListener)
        registered = true
    }

    override fun stopListening() {
        if (!registered) {
            return
        }
        activityManager.unregisterTaskStackListener(taskListener)
        registered = false
    }

    override fun startAppOnDisplay(displayId: Int, packageName: String) {
        // Any failure, including the two IllegalStateException checks, is rethrown as a
        // RuntimeException. The display, package and exception text go into the message, but the
        // exception is not kept as its cause.
        try {
            launchOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun startAppOnView(viewId: Int, packageName: String) {
        // An unknown view id is ignored without error.
        val host = findViewByViewId(viewId) ?: return
        // The view calls back into launchOnDisplay through AppStartAction kind 4 once its display
        // exists.
        host.setLaunchListener(packageName, AppStartAction(4, this))
    }

    /**
     * Removes the first display found showing the package.
     */
    fun removeDisplayPackage(packageName: String) {
        var displayId: Int? = null
        // HashMap order is unspecified, so if a package were recorded on several displays, which
        // entry goes would not be fixed; onTopActivityChanged keeps it to one.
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

    /**
     * Returns the stack whose id is the task id or that holds the task, or null.
     */
    fun findStackInfoByTask(taskId: Int): ActivityManager.StackInfo? {
        for (info in activityManager.allStackInfos) {
            // Stacks are scanned in allStackInfos order, and a stack whose own id equals taskId
            // matches before any later stack that holds the task.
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

    /**
     * Returns the first stack whose top activity belongs to the package, or null.
     */
    fun findStackInfoByPackage(packageName: String): ActivityManager.StackInfo? {
        for (info in activityManager.allStackInfos) {
            // A stack without a top activity never matches, since ?. yields null.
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
        // The name is trimmed first, so a whitespace-only name such as two spaces trims to length
        // 0 and is rejected.
        if (packageName.trim().length <= 0) {
            throw IllegalStateException("packageName is empty")
        }
        // Launching onto the host's own display drops the package from its old display record.
        if (displayId == hostActivity().displayId) {
            removeDisplayPackage(packageName)
        }
        // The decision below uses the live stacks from the activity manager, not displayPackages.
        val stackInfo = findStackInfoByPackage(packageName)
        // Already on the target display: a hidden stack is focused instead of launched again, and
        // the hosting view is refreshed.
        if (stackInfo != null && stackInfo.displayId == displayId) {
            if (!stackInfo.visible) {
                activityTaskManager.setFocusedStack(stackInfo.stackId)
            }
            // With no view hosting the display, a hidden stack is still focused but nothing is
            // refreshed.
            val host = findViewByDisplayId(displayId) ?: return
            (host as? AppViewApi)?.refresh()
            return
        }
        // Only launches onto other displays are recorded for focus restore.
        if (displayId != hostActivity().displayId) {
            // Overwrites any earlier pending package for the display, so only the latest launch
            // there can restore focus.
            pendingPackages[displayId] = packageName
        }
        // Uses the first launcher activity; a package with none returns silently.
        val activityList =
            launcherApps.getActivityList(packageName, hostActivity().user) ?: return
        if (activityList.isEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        intent.component = activityList[0].componentName
        IntentFlags.applyFlags(intent)
        val options = ActivityOptions.makeBasic()
        options.setLaunchDisplayId(displayId)
        options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)
        try {
            // Sent through a PendingIntent so the options bundle carries the launch display and
            // windowing mode.
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ).send(null, 0, null, null, null, null, options.toBundle())
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled PendingIntent surfaces as a RuntimeException, which startAppOnDisplay
            // wraps once more.
            throw RuntimeException(e)
        }
    }

    /**
     * Records that the display shows the activity's package, then refreshes its view and reports
     * the change. Dropped when not registered, for a display no view hosts, or when the display
     * already shows the package.
     */
    fun onTopActivityChanged(activity: ComponentName, displayId: Int) {
        if (!registered) return
        val host = findViewByDisplayId(displayId) ?: return
        // Example: if display 2 shows A and A is reported there again, nothing happens. If B is
        // reported on display 2 while recorded on display 3, display 3's entry is dropped and
        // display 2 maps to B.
        if (displayPackages[displayId] != activity.packageName) {
            removeDisplayPackage(activity.packageName)
            displayPackages[displayId] = activity.packageName
            (host as? AppViewApi)?.refresh()
            host.setCurrentPackageName(activity.packageName)
            updateView(host.viewId, activity.packageName, true)
        }
    }

    /**
     * Unregisters the listener when this object is collected.
     */
    protected fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }
}

/**
 * The task-stack listener of TaskController. Callbacks arrive on a binder thread, so each one posts
 * its work to the UI thread: TaskRunnable kind 0 (a stack and its top component) or 1 (a running
 * task and its component) reports the package shown on a display, a description change of a
 * visible task restores the focus of a pending launch, and ViewCleanupTask opcode 3 clears a
 * display whose last stack goes. The runnables call the companion's statics.
 */
class TaskActions(val controller: TaskController) : TaskStackListener() {
    /**
     * Only a change to a task in a visible stack can consume a pending launch; tasks in hidden
     * stacks leave pendingPackages untouched.
     */
    override fun onTaskDescriptionChanged(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskDescriptionChanged(taskInfo)
        if (taskInfo == null) {
            return
        }
        val topActivity: ComponentName = taskInfo.topActivity ?: taskInfo.baseActivity
            ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
        // A task whose stack is not in the current list is ignored.
        val stackInfo = controller.findStackInfoByTask(taskInfo.taskId) ?: return
        if (stackInfo.visible) {
            controller.hostActivity().runOnUiThread {
                restoreFocus(controller, taskInfo, topActivity, stackInfo)
            }
        }
    }

    override fun onTaskMovedToFront(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToFront(taskInfo)
        if (taskInfo == null) {
            return
        }
        val topActivity: ComponentName = taskInfo.topActivity ?: taskInfo.baseActivity
            ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
        // Kind 1 carries the task itself, so the display comes from the task rather than from a
        // stack lookup.
        controller.hostActivity().runOnUiThread(TaskRunnable(controller, taskInfo, topActivity, 1))
    }

    override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
        super.onTaskCreated(taskId, componentName)
        if (componentName == null) {
            return
        }
        val stackInfo = controller.findStackInfoByTask(taskId) ?: return
        // Only tasks with a stack are forced resizeable and reported; a task without one is
        // neither.
        controller.activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
        controller.hostActivity().runOnUiThread(TaskRunnable(controller, stackInfo, componentName, 0))
    }

    override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskRemovalStarted(taskInfo)
        if (taskInfo == null) {
            return
        }
        // Example: stack 7 on display 2 is being removed. If stack 9 there is visible with a top
        // activity, stack 9's package is reported. If stack 9 is hidden, nothing is reported and
        // no cleanup runs. With no other stack on display 2, the display is cleaned up.
        val displayId = taskInfo.displayId
        val stackId = taskInfo.stackId
        // Set when another stack exists on the same display.
        var found = false
        for (stackInfo in controller.activityManager.allStackInfos) {
            // Skipping the removed stack's own id makes the scan ask whether anything else remains
            // on the display.
            if (stackInfo.displayId != displayId || stackInfo.stackId == stackId) {
                continue
            }
            // An invisible or empty stack still suppresses the cleanup, but is not reported.
            found = true
            if (!stackInfo.visible || stackInfo.topActivity == null) {
                continue
            }
            // Only the first visible stack with a top activity is reported.
            controller.hostActivity().runOnUiThread(
                TaskRunnable(controller, stackInfo, stackInfo.topActivity, 0)
            )
            break
        }
        // Cleanup runs only when the display has no other stack left.
        if (!found) {
            controller.hostActivity().runOnUiThread(ViewCleanupTask(displayId, 3, controller))
        }
    }

    companion object {
        @JvmStatic
        fun handleStack(controller: TaskController, stackInfo: ActivityManager.StackInfo, activity: ComponentName) {
            // Used for kind 0, where the display comes from the stack.
            controller.onTopActivityChanged(activity, stackInfo.displayId)
        }

        @JvmStatic
        fun handleTask(controller: TaskController, task: ActivityManager.RunningTaskInfo, activity: ComponentName) {
            // Used for kind 1, where the display comes from the task.
            controller.onTopActivityChanged(activity, task.displayId)
        }

        /**
         * Consumes the pending package of the task's display; the stack is focused only when the
         * task's activity belongs to it.
         */
        fun restoreFocus(controller: TaskController, task: ActivityManager.RunningTaskInfo, activity: ComponentName, stackInfo: ActivityManager.StackInfo) {
            // The entry is removed even when the packages differ, so a mismatched description
            // change cancels the pending focus for that display.
            val packageName = controller.pendingPackages.remove(task.displayId) ?: return
            if (packageName == activity.packageName) {
                controller.activityTaskManager.setFocusedStack(stackInfo.stackId)
            }
        }
    }
}
