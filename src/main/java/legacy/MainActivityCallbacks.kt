/*
 * One class serves two roles through target. The primary constructor is private, and each public
 * one fixes which object target holds. Window callbacks cast target to TaskMonitor and report
 * casts it to ConnectivityChannel, so calling a method of the other role throws
 * ClassCastException. The kind-0 constructor builds its own TaskMonitor; the other takes an
 * existing ConnectivityChannel with any kind.
 */
package legacy

import android.content.Context
import android.view.Window
import android.view.WindowManager
import app.display2.SystemUiVisibilityListener
import app.display2.TaskMonitor
import app.installer.MainActivityMethodRef
import app.report.StateReporter
import com.example.car_launcher.MainActivity
import connectivity.ConnectivityChannel
import java.util.HashMap
import platform.WindowListener

/**
 * Two jobs, chosen by [kind]: 0 is the SDK 29 window controller, which sets the window up and
 * watches the hosted apps through display2's TaskMonitor; 12 sends the connectivity status to
 * the Connectivity event channel.
 */
class MainActivityCallbacks private constructor(
    private val kind: Int,
    private val target: Any,
) : WindowListener, StateReporter {

    /**
     * Always kind 0, with a fresh TaskMonitor over the activity and the method reference.
     */
    constructor(activity: MainActivity, listener: MainActivityMethodRef) : this(0, TaskMonitor(activity, listener))

    constructor(kind: Int, connections: ConnectivityChannel) : this(kind, connections as Any)

    override fun onWindowCreated(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        // Immersive fullscreen, restored whenever the system clears it.
        val decorView = window.decorView
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = 5894
        @Suppress("DEPRECATION")
        decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(decorView))
    }

    override fun onWindowResumed(window: Window) = (target as TaskMonitor).registerObservers()

    override fun onWindowDestroyed(window: Window) = (target as TaskMonitor).unregisterObservers()

    /**
     * While sink is null, before Flutter listens or after it cancels, the status is dropped.
     */
    override fun report(context: Context, status: HashMap<*, *>) {
        (target as ConnectivityChannel).sink?.success(status)
    }
}
