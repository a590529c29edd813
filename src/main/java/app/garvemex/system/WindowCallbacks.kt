/*
 * Hides the system bars and makes the window draw edge to edge when it is created, and ties
 * process tracking to the window lifecycle. On construction it also looks up onRotateDisplay by
 * reflection on the rotation controller interface and on its Stub. Only when both have the
 * expected signature does it install a DisplayRotationController with the window manager, and it
 * ignores a NoSuchMethodError from that call.
 */
package app.garvemex.system

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.os.Build
import android.view.IDisplayWindowRotationCallback
import android.view.IDisplayWindowRotationController
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import platform.WindowListener
import app.installer.MainActivityMethodRef
import com.example.car_launcher.MainActivity
import kotlin.reflect.KCallable
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaType
import kotlin.reflect.typeOf

class WindowCallbacks(activity: MainActivity, controller: MainActivityMethodRef) : WindowListener {
    private val tracker = ProcessTracker(activity, controller)

    init {
        val rotationControllerType = typeOf<IDisplayWindowRotationController>()
        var rotationControllerMethod: KCallable<*>? = null
        // Takes the first member named onRotateDisplay; if none exists the reference stays null
        // and the check below fails.
        for (method in IDisplayWindowRotationController::class.members) {
            if (method.name == "onRotateDisplay") {
                rotationControllerMethod = method
                break
            }
        }
        val rotationStubType = typeOf<IDisplayWindowRotationController.Stub>()
        var rotationStubMethod: KCallable<*>? = null
        for (method in IDisplayWindowRotationController.Stub::class.members) {
            if (method.name == "onRotateDisplay") {
                rotationStubMethod = method
                break
            }
        }
        // Both the interface and the Stub must match; otherwise no controller is installed and
        // construction carries on.
        if (
            matchesRotationSignature(rotationControllerMethod, rotationControllerType) &&
                matchesRotationSignature(rotationStubMethod, rotationStubType)
        ) {
            try {
                WindowManagerGlobal.getWindowManagerService()!!
                    .setDisplayWindowRotationController(DisplayRotationController())
            } catch (e: NoSuchMethodError) {
                // API 33 and later have no rotation controller to install.
            }
        }
    }

    override fun onWindowCreated(window: Window) {
        // The window lets touches outside it pass through, is hardware accelerated and splits
        // touches across windows.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val content = window.decorView.findViewById<View>(android.R.id.content)
        // Both branches build the same controller around the content view, which must be present
        // or the non-null assertion throws.
        val insetsController =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsControllerCompat(window, content!!)
            } else {
                WindowInsetsControllerCompat(window, content!!)
            }
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars come back only for a moment after a swipe.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Tracking starts on resume but stops only on destroy; pause and stop leave the observer and
     * controller registered.
     */
    override fun onWindowResumed(window: Window) = tracker.startTracking()

    override fun onWindowPaused(window: Window) = Unit

    override fun onWindowDestroyed(window: Window) = tracker.stopTracking()

    override fun onWindowFocusChanged(window: Window) = Unit

    override fun onWindowStopped(window: Window) = Unit

    override fun onWindowDrawn(window: Window) = Unit

    companion object {
        @JvmStatic
        fun matchesRotationSignature(method: KCallable<*>?, typeRef: KType): Boolean {
            if (method == null || method.parameters.size != 5) return false
            if (method.parameters[0].type != typeRef) return false
            if (method.parameters[1].type != typeOf<Int>()) return false
            if (method.parameters[2].type != typeOf<Int>()) return false
            if (method.parameters[3].type != typeOf<Int>()) return false
            return method.parameters[4].type.javaType ==
                IDisplayWindowRotationCallback::class.javaObjectType
        }
    }
}
