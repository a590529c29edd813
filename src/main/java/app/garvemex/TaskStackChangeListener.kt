/*
 * Listens to system task stack events and relays the relevant ones to a DisplayAppLauncher by
 * posting runnables to the host's main thread. Each callback calls its superclass first and then
 * queries state through the launcher's ActivityManager and ActivityTaskManager accessors. Where a
 * component is needed and not passed in, it is taken from the first non-null of topActivity,
 * baseActivity, origActivity and realActivity, and the event is dropped when all four are null.
 * The companion helpers forward a task id, component and display id to updateDisplayPackage, or
 * consume a pending launch entry to refocus a task.
 */
package app.garvemex

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.TaskStackListener
import android.content.ComponentName
import android.content.pm.ActivityInfo

class TaskStackChangeListener(private val launcher: DisplayAppLauncher) : TaskStackListener() {

    override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
        super.onTaskCreated(taskId, componentName)
        if (componentName == null) return

        val launcherState = this.launcher
        // Only tasks found as a root task are handled. A null lookup ends the callback with no
        // side effects.
        val rootTask = DisplayAppLauncher.findRootTaskById(launcherState, taskId) ?: return

        // Forcing the task resizeable happens synchronously on the listener's thread, while the
        // posted runnable runs later on the main thread.
        DisplayAppLauncher.getActivityTaskManager(launcherState).setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)

        launcherState.hostContext().mainThreadHandler.post(
            RootTaskRunnable(launcherState, taskId, componentName, rootTask, 0)
        )
    }

    override fun onTaskDescriptionChanged(runningTaskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskDescriptionChanged(runningTaskInfo)

        val taskPackage = runningTaskInfo ?: return
        val taskComponent = taskPackage.topActivity

        // With topActivity null and baseActivity set, baseActivity is used. If all four are null,
        // the event is ignored.
        val componentName = if (taskComponent != null) {
            taskComponent
        } else {
            val baseActivity = taskPackage.baseActivity
            if (baseActivity != null) {
                baseActivity
            } else {
                val origActivity = taskPackage.origActivity
                if (origActivity != null) {
                    origActivity
                } else {
                    val realActivity = taskPackage.realActivity
                    if (realActivity != null) {
                        realActivity
                    } else {
                        return
                    }
                }
            }
        }

        val launcherState = this.launcher
        // Invisible tasks are skipped. For visible ones the host context must be an Activity or
        // the cast throws. runOnUiThread runs the runnable at once when already on the UI thread,
        // unlike the handler posts in the other callbacks.
        if (taskPackage.isVisible) {
            (launcherState.hostContext() as Activity).runOnUiThread(
                TaskInfoRunnable(launcherState, taskPackage, componentName, 1)
            )
        }
    }

    override fun onTaskMovedToBack(runningTaskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToBack(runningTaskInfo)
        val taskPackage = runningTaskInfo ?: return
        val taskDisplayId = taskPackage.displayId

        val launcherState = this.launcher
        // The scan uses the current root tasks, so the match is whichever root task is visible on
        // that display now, which may not be the task that moved back.
        val rootTasks = DisplayAppLauncher.getActivityManager(launcherState).allRootTaskInfos
        // Only the first visible root task on the same display is handled
        for (rootTask in rootTasks) {
            if (rootTask.displayId != taskDisplayId || !rootTask.visible) continue

            var componentName = rootTask.topActivity
            if (componentName == null) {
                componentName = rootTask.baseActivity
                if (componentName == null) {
                    componentName = rootTask.origActivity
                    if (componentName == null) {
                        componentName = rootTask.realActivity
                        // If that first visible root task has no component, the callback ends here
                        // instead of trying later root tasks.
                        if (componentName == null) return
                    }
                }
            }

            launcherState.hostContext().mainThreadHandler.post(
                ActivityTaskRunnable(launcherState, rootTask, componentName, 0)
            )
            return
        }
    }

    override fun onTaskMovedToFront(runningTaskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToFront(runningTaskInfo)
        val taskPackage = runningTaskInfo ?: return
        val taskComponent = taskPackage.topActivity
        val componentName = if (taskComponent != null) {
            taskComponent
        } else {
            val baseActivity = taskPackage.baseActivity
            if (baseActivity != null) {
                baseActivity
            } else {
                val origActivity = taskPackage.origActivity
                if (origActivity != null) {
                    origActivity
                } else {
                    val realActivity = taskPackage.realActivity
                    if (realActivity != null) {
                        realActivity
                    } else {
                        return
                    }
                }
            }
        }

        val launcherState = this.launcher
        // Unlike the description-change path, this posts regardless of visibility and passes 0
        // instead of 1.
        launcherState.hostContext().mainThreadHandler.post(
            TaskInfoRunnable(launcherState, taskPackage, componentName, 0)
        )
    }

    override fun onTaskRemovalStarted(runningTaskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskRemovalStarted(runningTaskInfo)
        val taskPackage = runningTaskInfo ?: return
        val taskDisplayId = taskPackage.displayId
        val taskIdToRemove = taskPackage.taskId

        val launcherState = this.launcher
        val rootTasks = DisplayAppLauncher.getActivityManager(launcherState).allRootTaskInfos
        for (rootTask in rootTasks) {
            // Any other root task on the display, visible or not, cancels cleanup.
            if (rootTask.displayId != taskDisplayId || rootTask.taskId == taskIdToRemove) continue
            // Another task still occupies this display
            return
        }
        // For example, with tasks 10 and 12 on display 3, removing 10 posts nothing. With only
        // task 10 there, cleanup for display 3 is posted.
        launcherState.hostContext().mainThreadHandler.post(
            ViewCleanupTask(taskDisplayId, 0, launcherState)
        )
    }

    companion object {
        @JvmStatic
        fun applyRootTaskPackage(
            launcherState: DisplayAppLauncher,
            taskId: Int,
            componentName: ComponentName,
            rootTaskInfo: ActivityTaskManager.RootTaskInfo
        ) {
            // The task id comes from the argument, but the display id comes from the root task
            // info.
            DisplayAppLauncher.updateDisplayPackage(launcherState, taskId, componentName, rootTaskInfo.displayId)
        }

        @JvmStatic
        fun applyRunningTaskPackage(
            launcherState: DisplayAppLauncher,
            runningTaskInfo: ActivityManager.RunningTaskInfo,
            componentName: ComponentName
        ) {
            // Both ids come from the running task.
            DisplayAppLauncher.updateDisplayPackage(
                launcherState,
                runningTaskInfo.taskId,
                componentName,
                runningTaskInfo.displayId
            )
        }

        @JvmStatic
        fun applyRootTaskPackageAt(
            launcherState: DisplayAppLauncher,
            rootTaskInfo: ActivityTaskManager.RootTaskInfo,
            componentName: ComponentName
        ) {
            // Both ids come from the root task info.
            DisplayAppLauncher.updateDisplayPackage(
                launcherState,
                rootTaskInfo.taskId,
                componentName,
                rootTaskInfo.displayId
            )
        }

        @JvmStatic
        fun restoreFocus(
            launcherState: DisplayAppLauncher,
            taskInfo: ActivityManager.RunningTaskInfo,
            componentName: ComponentName
        ) {
            val pendingPackages = DisplayAppLauncher.getPendingLaunchPackages(launcherState)
            // The pending entry for this display is removed whether or not it matches, so each
            // entry is used at most once.
            val lastLaunchedPackage = pendingPackages.remove(taskInfo.displayId)
            if (lastLaunchedPackage == null) return
            // For example, with pending {2 to "pkg.a"} and a task on display 2 whose component
            // package is "pkg.a", that task gets focus. A different package only consumes the
            // entry.
            if (lastLaunchedPackage == componentName.packageName) {
                val activityTaskManager = DisplayAppLauncher.getActivityTaskManager(launcherState)
                activityTaskManager.setFocusedRootTask(taskInfo.taskId)
            }
        }
    }
}
