/*
 * Shared base of the launchers: it keeps two lookups of AppViewHost, one by view id and one by
 * display id, and leaves starting apps and following tasks to subclasses. sendMessage and
 * sendDisplayMessage run the subclass's start inside reportStart, so the callback hears one
 * outcome per request. Subclasses report which package a view shows through notifyPackageChanged.
 * Several of the lookup and notify methods are different names for the same call.
 */
package app.appview

import app.function.LaunchListener
import com.example.car_launcher.MainActivity

/**
 * The launcher of one Android release: it starts apps on the displays of the views it knows and
 * follows which app each display shows.
 */
abstract class AppLauncherBase(val context: MainActivity) {

    val viewsById = HashMap<Int, AppViewHost>()
    val viewsByDisplayId = HashMap<Int, AppViewHost>()

    /**
     * Told (packageName, success) after each start requested through sendMessage or
     * sendDisplayMessage.
     */
    var callback: ((String, Boolean) -> Unit)? = null

    /**
     * Told (viewId, packageName, started) when the app shown in a view changes.
     */
    var packageChangedListener: LaunchListener? = null

    fun hostContext(): MainActivity = context

    fun hostActivity(): MainActivity = context

    fun findViewByViewId(viewId: Int): AppViewHost? = viewsById[viewId]

    fun findHost(viewId: Int): AppViewHost? = findViewByViewId(viewId)

    fun findViewByDisplayId(displayId: Int): AppViewHost? = viewsByDisplayId[displayId]

    fun getHost(displayId: Int): AppViewHost? = findViewByDisplayId(displayId)

    fun findView(displayId: Int): AppViewHost? = findViewByDisplayId(displayId)

    open fun removeView(viewId: Int) {
        // An unknown view id returns here without touching the display map.
        val view = viewsById.remove(viewId) ?: return
        // Removes the first display-id entry whose value equals this host, so the display id
        // itself is not needed.
        viewsByDisplayId.values.remove(view)
    }

    abstract fun isAppVisible(packageName: String): Boolean

    abstract fun startListening()

    abstract fun stopListening()

    abstract fun startAppOnDisplay(displayId: Int, packageName: String)

    abstract fun startAppOnView(viewId: Int, packageName: String)

    fun sendMessage(viewId: Int, packageName: String) =
        reportStart(packageName) { startAppOnView(viewId, packageName) }

    fun sendDisplayMessage(displayId: Int, packageName: String) =
        reportStart(packageName) { startAppOnDisplay(displayId, packageName) }

    private fun reportStart(packageName: String, start: () -> Unit) {
        try {
            // In both launchers, startAppOnView returns normally for an unknown view id, so such a
            // request is reported as a success.
            start()
        } catch (e: RuntimeException) {
            // Only a RuntimeException is reported as false and then rethrown. The launchers'
            // startAppOnDisplay wraps every Exception in one, so a failed launch reaches the
            // callback.
            callback?.invoke(packageName, false)
            throw e
        }
        callback?.invoke(packageName, true)
    }

    fun notifyPackageChanged(viewId: Int, packageName: String, started: Boolean) {
        // With no listener set, the change is dropped.
        packageChangedListener?.invoke(viewId, packageName, started)
    }

    fun updateView(viewId: Int, packageName: String, started: Boolean) =
        notifyPackageChanged(viewId, packageName, started)

    fun setDisplayPackage(viewId: Int, packageName: String, started: Boolean) =
        notifyPackageChanged(viewId, packageName, started)
}
