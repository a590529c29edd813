/*
 * Connects the app to the system activity manager. It registers a process observer and an activity
 * controller, each constructed with this watcher, and unregistering removes the observer and sets
 * the controller to null, so the two calls are meant to be paired. The watcher also keeps a public
 * pid-to-uptime map that pruneStaleProcesses trims. A static lookup returns the first root task
 * whose component belongs to a given package.
 */
package app.display3

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.IActivityManager
import android.os.SystemClock
import com.example.car_launcher.MainActivity
import app.functions.ArgCallback

class ActivityWatcher(
    mainActivity: MainActivity,
    private val callbacks: ArgCallback
) {

    /**
     * Maps a pid to a SystemClock.uptimeMillis() value. It is a plain HashMap and
     * pruneStaleProcesses locks on the map object itself, so any other writer must lock the same
     * object.
     */
    @JvmField val pidTimestamps: HashMap<Int, Long> = HashMap()

    init {
        HashMap<Int, Long>()
    }

    private val activityManager: IActivityManager = ActivityManager.getService()
    /**
     * Both helpers receive this watcher when they are built, and only registerObservers and
     * unregisterObservers hand them to the activity manager.
     */
    private val processObserver: ForegroundProcessWatcher = ForegroundProcessWatcher(this)
    private val activityController: ActivityWatchdog = ActivityWatchdog(this)

    fun getCallbacks(): ArgCallback {
        return callbacks
    }

    fun registerObservers() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun unregisterObservers() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }

    /**
     * Entries at least 600000 ms (10 minutes) old are dropped, and younger ones whose pid no longer
     * appears in the running processes.
     */
    fun pruneStaleProcesses() {
        synchronized(pidTimestamps) {
            val iterator = pidTimestamps.entries.iterator()
            entries@ while (iterator.hasNext()) {
                val entry = iterator.next()
                val timestamp = entry.value.toLong()

                // Example: an entry stamped at uptime 1,000 ms is dropped once uptime reaches
                // 601,000 ms, whether or not its process is still running.
                if (SystemClock.uptimeMillis() - timestamp >= 600000L) {
                    iterator.remove()
                    continue
                }

                // The process list is fetched again for each entry that survives the age check. A
                // null list matches nothing, so the entry is removed.
                val runningProcesses = activityManager.runningAppProcesses
                if (runningProcesses != null) {
                    val processIterator = runningProcesses.iterator()
                    while (processIterator.hasNext()) {
                        // A matching pid continues the labelled outer loop, which skips the
                        // removal below and keeps the entry.
                        if (processIterator.next().pid == entry.key) continue@entries
                    }
                }

                iterator.remove()
            }
        }
    }

    companion object {
        @JvmStatic
        fun findRootTaskByPackage(
            activityWatcher: ActivityWatcher,
            packageName: String
        ): ActivityTaskManager.RootTaskInfo? {
            // Returns null when the task list itself is null. Otherwise the first task in list
            // order that matches wins, and null is returned when none does.
            val taskInfos = activityWatcher.activityManager.allRootTaskInfos ?: return null

            var foundTask: ActivityTaskManager.RootTaskInfo? = null
            for (task in taskInfos) {
                val componentName = task.topActivity
                // Takes the first non-null of topActivity, baseActivity, origActivity and
                // realActivity. If topActivity is set but belongs to another package, the other
                // three are never consulted.
                val fallbackComponent = componentName
                    ?: task.baseActivity
                    ?: task.origActivity
                    ?: task.realActivity

                if (fallbackComponent?.packageName == packageName) {
                    foundTask = task
                    break
                }
            }

            return foundTask
        }
    }
}
