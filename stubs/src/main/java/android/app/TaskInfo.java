// Compile-time shape of android.app.TaskInfo as of API 29-32: stackId is missing from
// android-all 15, so this class shadows it whole with only the members the project uses (also
// through ActivityManager.RunningTaskInfo and ActivityTaskManager.RootTaskInfo); at run time
// android-all's class is used.
package android.app;

import android.content.ComponentName;

public class TaskInfo {
    public int taskId;
    /** Read by the SDK 29-30 code; absent from API 35. */
    public int stackId;
    public ComponentName baseActivity;
    public ComponentName topActivity;
    public ComponentName origActivity;
    public ComponentName realActivity;
    public int displayId;
    public boolean isVisible;

    /**
     * Throws here, while the framework's constructor makes an empty record.
     */
    TaskInfo() {
        throw new RuntimeException("Stub!");
    }
}
