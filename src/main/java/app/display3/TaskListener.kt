/*
 * Receives task stack events from the system and passes each relevant one to OverlayAppStarter by
 * posting a runnable on the host activity's UI thread. A task's component is taken from its top,
 * base, original or real activity, whichever is first non-null, and an event without any of them
 * is dropped. The companion functions turn task info into forwardTaskChange calls keyed by task id
 * and display id. restoreFocusedTask consumes the display's entry in pendingLaunchPackages.
 */
package app.display3

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.TaskStackListener
import android.content.ComponentName
import android.content.pm.ActivityInfo
import app.garvemex.ActivityTaskRunnable
import app.garvemex.RootTaskRunnable
import app.garvemex.ViewCleanupTask

class TaskListener(val controller: OverlayAppStarter) : TaskStackListener() {

    override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
        super.onTaskCreated(taskId, componentName)
        componentName ?: return
        // Tasks without a root task record are ignored; the rest are forced resizeable before the
        // controller hears of them.
        val rootTaskInfo = controller.findRootTaskInfo(taskId) ?: return
        controller.taskControl().setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
        val host = controller.hostContext()
        host.runOnUiThread(RootTaskRunnable(controller, taskId, componentName, rootTaskInfo, 1))
    }

    override fun onTaskDescriptionChanged(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskDescriptionChanged(taskInfo)
        if (taskInfo == null) return
        val componentName = taskInfo.topActivity
            ?: taskInfo.baseActivity
            ?: taskInfo.origActivity
            ?: taskInfo.realActivity
            ?: return
        // Only visible tasks are forwarded; description changes of hidden tasks are dropped.
        if (taskInfo.isVisible) {
            val host = controller.hostContext()
            host.runOnUiThread(TaskRunnable(controller,taskInfo, componentName, 1))
        }
    }

    override fun onTaskMovedToBack(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToBack(taskInfo)
        if (taskInfo == null) return
        val displayId = taskInfo.displayId
        // After a task goes to the back, the first visible root task on the same display is taken
        // as the one now showing and is forwarded.
        val tasks = controller.activityTaskManager().allRootTaskInfos

        for (task in tasks) {
            if (task.displayId == displayId && task.visible) {
                val componentName = task.topActivity
                    ?: task.baseActivity
                    ?: task.origActivity
                    ?: task.realActivity
                    ?: return
                val host = controller.hostContext()
                host.runOnUiThread(ActivityTaskRunnable(controller, task, componentName, 5))
                return
            }
        }
    }

    override fun onTaskMovedToFront(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToFront(taskInfo)
        if (taskInfo == null) return
        val componentName = taskInfo.topActivity
            ?: taskInfo.baseActivity
            ?: taskInfo.origActivity
            ?: taskInfo.realActivity
            ?: return
        val host = controller.hostContext()
        host.runOnUiThread(TaskRunnable(controller, taskInfo, componentName, 0))
    }

    override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskRemovalStarted(taskInfo)
        if (taskInfo == null) return
        val displayId = taskInfo.displayId
        val taskId = taskInfo.taskId
        val tasks = controller.activityTaskManager().allRootTaskInfos

        // Another task still lives on this display, so nothing needs cleaning up.
        for (task in tasks) {
            // The removed task is skipped by id since it can still appear in the list. For
            // example, with tasks 7 and 9 on display 2, removing 7 returns here, while removing 9
            // after 7 is gone posts the cleanup for display 2.
            if (task.displayId == displayId && task.taskId != taskId) {
                return
            }
        }
        val host = controller.hostContext()
        host.runOnUiThread(ViewCleanupTask(displayId, 4, controller))
    }

    companion object {
        @JvmStatic
        fun forwardTaskCreated(
            activity: OverlayAppStarter,
            taskId: Int,
            componentName: ComponentName?,
            rootTaskInfo: ActivityTaskManager.RootTaskInfo
        ) = activity.forwardTaskChange(taskId, componentName, rootTaskInfo.displayId)

        @JvmStatic
        fun forwardRootTaskChanged(
            activity: OverlayAppStarter,
            taskInfo: ActivityTaskManager.RootTaskInfo,
            componentName: ComponentName?
        ) = activity.forwardTaskChange(taskInfo.taskId, componentName, taskInfo.displayId)

        @JvmStatic
        fun forwardRunningTaskChanged(
            activity: OverlayAppStarter,
            taskInfo: ActivityManager.RunningTaskInfo,
            componentName: ComponentName?
        ) = activity.forwardTaskChange(taskInfo.taskId, componentName, taskInfo.displayId)

        @JvmStatic
        fun restoreFocusedTask(
            activity: OverlayAppStarter,
            taskInfo: ActivityManager.RunningTaskInfo,
            componentName: ComponentName
        ) {
            val displayId = taskInfo.displayId
            // The display's pending entry is removed in every case. Focus is restored only when
            // that entry matched this task's package.
            val removed = activity.pendingLaunchPackages.remove(displayId)
            if (removed == null || removed != componentName.packageName) return
            activity.taskControl().setFocusedRootTask(taskInfo.taskId)
        }
    }
}
