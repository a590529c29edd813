/*
 * It reads activity.vdViews when run rather than when built, so a view added or removed in between
 * is taken into account.
 */
package crash

import com.example.car_launcher.MainActivity

/**
 * Tells Flutter, on the app-state stream, that [packageName] crashed on [displayId]: with the id
 * of the view showing that display, or -1 when none does.
 */
class CrashNotifier(
    private val activity: MainActivity,
    private val packageName: String,
    private val displayId: Int,
) : Runnable {
    override fun run() {
        val views = activity.vdViews
        val viewId = views.launcher.findViewByDisplayId(displayId)?.viewId ?: -1
        views.appStateEvents.sendAppState(viewId, packageName, false, true)
    }
}
