/*
 * Runnable that hands a task record and a component name to TaskActions on whichever thread runs
 * it. Kind 0 treats the target as a StackInfo, and any other kind treats it as a RunningTaskInfo.
 */
package app.garvemex.system;

import android.app.ActivityManager;
import android.content.ComponentName;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final TaskController controller;
    /**
     * Its runtime type must match the kind, or the cast in run throws ClassCastException.
     */
    public final Object target;
    public final ComponentName componentName;

    public TaskRunnable(TaskController taskController, Object target, ComponentName componentName, int kind) {
        this.kind = kind;
        this.controller = taskController;
        this.target = target;
        this.componentName = componentName;
    }

    private final void handleStackInfo() {
        TaskActions.handleStack(this.controller, (ActivityManager.StackInfo) this.target, this.componentName);
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                handleStackInfo();
                return;
            default:
                TaskActions.handleTask(this.controller, (ActivityManager.RunningTaskInfo) this.target, this.componentName);
                return;
        }
    }
}
