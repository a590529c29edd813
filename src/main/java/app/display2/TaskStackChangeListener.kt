/*
 * Receives task-stack events from the activity manager and turns them into updates on
 * SecondaryDisplayController. Each callback resolves a component name, looks up stack information
 * through the controller, and posts the work that touches controller state to the host activity's
 * UI thread. The companion helpers forward top-activity changes to
 * SecondaryDisplayController.onTopActivityChanged. In restoreFocus, they instead consume a pending
 * launch entry to focus its stack.
 */
package app.display2

import android.app.ActivityManager
import android.app.TaskStackListener
import android.content.ComponentName
import android.content.pm.ActivityInfo
import app.garvemex.ActivityTaskRunnable
import app.garvemex.ViewCleanupTask

class TaskStackChangeListener(val controller: SecondaryDisplayController) : TaskStackListener() {
    override fun onTaskDescriptionChanged(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskDescriptionChanged(taskInfo)
        if (taskInfo == null) {
            return
        }
        val taskId = taskInfo.taskId
        // The component comes from the first non-null of top, base, original and real activity; if
        // all are null, the event is dropped.
        val topActivity: ComponentName = taskInfo.topActivity ?: taskInfo.baseActivity ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
        val stackInfo = controller.findStackInfoByTask(taskId) ?: return
        // Only visible stacks lead to a focus check.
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
        val topActivity: ComponentName = taskInfo.topActivity ?: taskInfo.baseActivity ?: taskInfo.origActivity ?: taskInfo.realActivity ?: return
        // Unlike the other callbacks, no stack lookup happens here; the task and component go
        // straight to the posted runnable.
        controller.hostActivity().runOnUiThread(ActivityTaskRunnable(controller, taskInfo, topActivity, 4))
    }

    override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
        super.onTaskCreated(taskId, componentName)
        if (componentName == null) {
            return
        }
        val stackInfo = controller.findStackInfoByTask(taskId) ?: return
        // The new task is made force-resizeable before its top activity is reported.
        controller.activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
        controller.hostActivity().runOnUiThread {
            // reportStackTop takes the display from the stack found for the task.
            reportStackTop(controller, taskId, componentName, stackInfo)
        }
    }

    override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskRemovalStarted(taskInfo)
        if (taskInfo == null) {
            return
        }
        val displayId = taskInfo.displayId
        val stackId = taskInfo.stackId
        val stackInfos = controller.activityManager.allStackInfos
        // Set when another stack exists on the same display.
        var found = false
        for (stackInfo in stackInfos) {
            // Skips stacks on other displays and the stack being removed.
            if (stackInfo.displayId != displayId || stackInfo.stackId == stackId) {
                continue
            }
            // A hidden stack, or one with no top activity, counts as remaining on the display but
            // is not reported, and the search continues for a visible one. Example: if display 1
            // holds removed stack 5 and hidden stack 7, it gets neither a report nor a cleanup.
            if (!stackInfo.visible || stackInfo.topActivity == null) {
                found = true
                continue
            }
            controller.hostActivity().runOnUiThread {
                reportStackTopActivity(controller, stackInfo, displayId)
            }
            found = true
            break
        }
        if (!found) {
            // Cleanup for the display runs only when no other stack is left on it.
            controller.hostActivity().runOnUiThread(ViewCleanupTask(displayId, 2, controller))
        }
    }

    companion object {
        @JvmStatic
        fun reportTaskTop(controller: SecondaryDisplayController, task: ActivityManager.RunningTaskInfo, activity: ComponentName) {
            SecondaryDisplayController.onTopActivityChanged(controller, task.taskId, activity, task.displayId)
        }

        fun reportStackTop(controller: SecondaryDisplayController, stackId: Int, activity: ComponentName, stackInfo: ActivityManager.StackInfo) {
            SecondaryDisplayController.onTopActivityChanged(controller, stackId, activity, stackInfo.displayId)
        }

        fun restoreFocus(controller: SecondaryDisplayController, task: ActivityManager.RunningTaskInfo, activity: ComponentName, stackInfo: ActivityManager.StackInfo) {
            // The pending entry is removed even when the package does not match, so each launch
            // gets one focus attempt.
            val packageName = controller.pendingPackages.remove(task.displayId) ?: return
            if (packageName == activity.packageName) {
                controller.activityTaskManager.setFocusedStack(stackInfo.stackId)
            }
        }

        fun reportStackTopActivity(controller: SecondaryDisplayController, stackInfo: ActivityManager.StackInfo, displayId: Int) {
            // The caller posts this only for stacks whose top activity it checked as non-null.
            SecondaryDisplayController.onTopActivityChanged(controller, stackInfo.stackId, stackInfo.topActivity, displayId)
        }
    }
}
