// Compile-time shape of android.app.ActivityManager as of API 29-32: the nested StackInfo (which
// ActivityTaskManager.RootTaskInfo replaced) is missing from android-all 15, so this class shadows
// it whole with only the members the project uses; at run time android-all's class is used.
package android.app;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * Every body here throws RuntimeException, whereas Android's ActivityManager really lists
 * services, force-stops packages and reports the current user.
 */
public class ActivityManager {
    ActivityManager() {
        throw new RuntimeException("Stub!");
    }

    public static IActivityManager getService() {
        throw new RuntimeException("Stub!");
    }

    public static int getCurrentUser() {
        throw new RuntimeException("Stub!");
    }

    public void forceStopPackage(String packageName) {
        throw new RuntimeException("Stub!");
    }

    @Deprecated
    public List<RunningServiceInfo> getRunningServices(int maxNum) throws SecurityException {
        throw new RuntimeException("Stub!");
    }

    public static class RunningTaskInfo extends TaskInfo implements Parcelable {
        public RunningTaskInfo() {
            throw new RuntimeException("Stub!");
        }

        public int describeContents() {
            throw new RuntimeException("Stub!");
        }

        public void writeToParcel(Parcel dest, int flags) {
            throw new RuntimeException("Stub!");
        }
    }

    public static class RunningServiceInfo implements Parcelable {
        public ComponentName service;

        public RunningServiceInfo() {
            throw new RuntimeException("Stub!");
        }

        public int describeContents() {
            throw new RuntimeException("Stub!");
        }

        public void writeToParcel(Parcel dest, int flags) {
            throw new RuntimeException("Stub!");
        }
    }

    public static class RunningAppProcessInfo implements Parcelable {
        public int pid;

        public RunningAppProcessInfo() {
            throw new RuntimeException("Stub!");
        }

        public int describeContents() {
            throw new RuntimeException("Stub!");
        }

        public void writeToParcel(Parcel dest, int flags) {
            throw new RuntimeException("Stub!");
        }
    }

    /** One activity stack as getAllStackInfos() lists it (SDK 29-30 code; absent from API 35). */
    public static class StackInfo implements Parcelable {
        public int stackId;
        public int[] taskIds;
        public ComponentName topActivity;
        public int displayId;
        public boolean visible;

        public StackInfo() {
            throw new RuntimeException("Stub!");
        }

        public int describeContents() {
            throw new RuntimeException("Stub!");
        }

        public void writeToParcel(Parcel dest, int flags) {
            throw new RuntimeException("Stub!");
        }
    }
}
