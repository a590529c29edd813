/*
 * Watches processes through the activity manager service. startTracking registers a process
 * observer and installs an activity controller, and stopTracking undoes both. pidTimestamps is
 * shared between those callbacks and pruneStaleProcesses, which drops old or finished entries. The
 * companion's lookupStackInfo finds the stack whose top activity belongs to a package.
 */
package app.garvemex.system

import android.app.ActivityManager
import android.app.IActivityController
import android.app.IProcessObserver
import android.content.Intent
import android.os.SystemClock
import app.installer.MainActivityMethodRef
import com.example.car_launcher.MainActivity
import java.util.HashMap

/**
 * Maps pid to the uptime of its first not-responding report. Every access locks the map
 * itself, because the observer's binder callbacks run on binder threads.
 */
class ProcessTracker(
    activity: MainActivity,
    val listener: MainActivityMethodRef,
) {
    @JvmField val pidTimestamps = HashMap<Int, Long>()
    private val activityManager = ActivityManager.getService()
    private val processObserver = ProcessObserver(this)
    private val activityController = ActivityControllerCallback(this)

    /**
     * Entries at least STALE_PROCESS_TIMEOUT_MS (ten minutes) old are removed outright. A newer
     * entry stays only while its pid is among the running app processes. For example, an entry
     * made at uptime 1,000,000 and checked at 1,500,000 is 500,000 ms old, so the running list is
     * searched. A null running list removes it as well.
     */
    fun pruneStaleProcesses() {
        synchronized(pidTimestamps) {
            val iterator = pidTimestamps.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val pid = entry.key
                val startTime = entry.value
                if (SystemClock.uptimeMillis() - startTime < STALE_PROCESS_TIMEOUT_MS) {
                    // The running list is fetched again for every recent entry, while the map
                    // stays locked.
                    val running = activityManager.runningAppProcesses
                    var found = false
                    if (running != null) {
                        for (info in running) {
                            if (info.pid == pid) {
                                found = true
                                break
                            }
                        }
                    }
                    if (!found) iterator.remove()
                } else {
                    iterator.remove()
                }
            }
        }
    }

    fun startTracking() {
        // The controller is installed with false as its second argument, and stopTracking clears
        // it by passing null.
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun stopTracking() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }

    /**
     * Returns the first stack whose top activity has this package name, or null if none matches.
     */
    private fun findStackInfo(packageName: String): ActivityManager.StackInfo? {
        for (stack in activityManager.allStackInfos) {
            if (stack.topActivity?.packageName == packageName) return stack
        }
        return null
    }

    companion object {
        private const val STALE_PROCESS_TIMEOUT_MS = 600000L

        @JvmStatic
        fun lookupStackInfo(tracker: ProcessTracker, packageName: String) = tracker.findStackInfo(packageName)
    }
}
