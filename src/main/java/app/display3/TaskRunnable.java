/*
 * Runnable that carries a running task's info and component name to one of two TaskListener
 * helpers. Mode 0 forwards the task change for the owner, and any other mode restores the focused
 * task. Capturing the arguments lets the call run later on whichever thread executes it.
 */
package app.display3;

import android.app.ActivityManager;
import android.content.ComponentName;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final OverlayAppStarter owner;
    public final ActivityManager.RunningTaskInfo info;
    public final ComponentName name;

    public TaskRunnable(OverlayAppStarter owner, ActivityManager.RunningTaskInfo info, ComponentName name, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.info = info;
        this.name = name;
    }

    @Override
    public final void run() {

        switch(this.mode) {
            case 0:
                TaskListener.forwardRunningTaskChanged(this.owner, this.info, this.name);
                return;
            default:
                TaskListener.restoreFocusedTask(this.owner, this.info, this.name);
                return;
        }
    }
}
