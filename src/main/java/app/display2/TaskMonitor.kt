/*
 * Watches processes and activities through the ActivityManager service and tracks process start
 * times by pid. registerObservers installs a process observer and an activity controller.
 * unregisterObservers removes the observer and clears the controller. pidStartTimes is shared
 * state, and cleanupDeadProcesses locks on the map itself while pruning it.
 */
package app.display2

import android.app.ActivityManager
import android.app.ActivityManager.StackInfo
import android.os.RemoteException
import android.os.SystemClock
import app.functions.ArgCallback
import app.installer.MainActivityMethodRef
import com.example.car_launcher.MainActivity
import java.util.HashMap

class TaskMonitor(activity: MainActivity, val taskListener: MainActivityMethodRef) {

    private val activityManager = ActivityManager.getService()
    private val processObserver: ProcessWatcher = ProcessWatcher(this)
    private val activityController: ActivityWatcher = ActivityWatcher(this)
    @JvmField val pidStartTimes: HashMap<Int, Long> = HashMap()

    fun getListener(): ArgCallback = taskListener

    /**
     * Returns the first stack whose top activity belongs to packageName. A null packageName
     * matches a stack that has no top activity.
     */
    fun findStackInfoForPackage(packageName: String?): StackInfo? {
        val stacks = activityManager.allStackInfos
        for (stack in stacks) {
            val taskName = stack.topActivity?.packageName
            if (taskName == packageName) return stack
        }
        return null
    }

    /**
     * Entries are removed through the iterator so the map can change while it is being walked. A
     * young entry is also removed when runningAppProcesses returns null. The process list is
     * fetched again for every young entry.
     */
    @Throws(RemoteException::class)
    fun cleanupDeadProcesses() {
        synchronized(pidStartTimes) {
            val entries = pidStartTimes.entries.iterator()
            pids@ while (entries.hasNext()) {
                val entry = entries.next()
                val startTime = entry.value
                // Entries younger than 600000 ms of uptime are kept while their pid still appears
                // in the running processes; the others are removed.
                if (SystemClock.uptimeMillis() - startTime < 600000L) {
                    val procs = activityManager.runningAppProcesses
                    if (procs != null) {
                        val iterator = procs.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().pid == entry.key) continue@pids
                        }
                    }
                    entries.remove()
                    continue
                }
                entries.remove()
            }
        }
    }

    fun registerObservers() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun unregisterObservers() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }

    companion object {
        @JvmStatic
        fun findStackInfo(monitor: TaskMonitor, packageName: String?): StackInfo? = monitor.findStackInfoForPackage(packageName)
    }
}
