/*
 * Ties window lifecycle events to an ActivityWatcher and sets up the launcher window. The
 * constructor builds the watcher. It uses reflection to check that onRotateDisplay on both
 * IDisplayWindowRotationController and its Stub has the expected shape, and only then installs a
 * RotationControllerStub with the window manager. A created window gets a private flag and several
 * layout flags, draws edge to edge, and has its system bars hidden. Resume registers the watcher's
 * observers and destroy removes them, while the other lifecycle events do nothing.
 */
package app.display3

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.view.IDisplayWindowRotationCallback
import android.view.IDisplayWindowRotationController
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import com.example.car_launcher.MainActivity
import kotlin.reflect.KCallable
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaType
import kotlin.reflect.typeOf
import app.functions.ArgCallback
import platform.WindowListener

class WindowStateCallbacks(
    activity: MainActivity,
    callback: ArgCallback
) : WindowListener {

    private val activityWatcher: ActivityWatcher

    init {
        this.activityWatcher = ActivityWatcher(activity, callback)
        // Looks the method up by name only, and only the first member with that name is checked.
        val rotateDisplay = IDisplayWindowRotationController::class.members.firstOrNull { it.name == "onRotateDisplay" }
        val rotateDisplay2 = IDisplayWindowRotationController.Stub::class.members.firstOrNull { it.name == "onRotateDisplay" }

        // Register the rotation controller only when the hidden API has the expected signature.
        if (matchesRotationSignature(rotateDisplay, typeOf<IDisplayWindowRotationController>()) &&
            matchesRotationSignature(rotateDisplay2, typeOf<IDisplayWindowRotationController.Stub>())
        ) {
            val rotationControllerStub = RotationControllerStub()
            try {
                // The !! throws if the window manager service is null. Any exception other than
                // NoSuchMethodError propagates out of the constructor.
                WindowManagerGlobal.getWindowManagerService()!!.setDisplayWindowRotationController(rotationControllerStub)
            } catch (e: NoSuchMethodError) {
                // API 33 and later have no rotation controller to install.
            }
        }
    }

    override fun onWindowCreated(window: Window) {
        window.addPrivateFlags(WindowManager.LayoutParams.PRIVATE_FLAG_TRUSTED_OVERLAY)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        // Lets content draw under the system bar areas. The bars are then hidden below and can be
        // shown briefly by swiping.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowDecorHelper = WindowInsetsControllerCompat(window, window.decorView.findViewById<View>(android.R.id.content)!!)
        windowDecorHelper.hide(WindowInsetsCompat.Type.systemBars())
        windowDecorHelper.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowStarted(window: Window) {
    }

    override fun onWindowResumed(window: Window) {
        // Observers stay registered through stop. Only onWindowDestroyed removes them.
        activityWatcher.registerObservers()
    }

    override fun onWindowStopped(window: Window) {
    }

    override fun onWindowFocusChanged(window: Window) {
    }

    override fun onWindowDismissed(window: Window) {
    }

    override fun onWindowDestroyed(window: Window) {
        activityWatcher.unregisterObservers()
    }

    companion object {
        fun matchesRotationSignature(function: KCallable<*>?, ownerType: KType): Boolean {
            // Expects five parameters: the receiver of the owner type, three Ints, and one whose
            // Java type is IDisplayWindowRotationCallback. A null function or any other parameter
            // count gives false.
            if (function == null || function.parameters.size != 5) return false

            val param0 = function.parameters[0].type
            val param1 = function.parameters[1].type
            val param2 = function.parameters[2].type
            val param3 = function.parameters[3].type
            val param4 = function.parameters[4].type

            // The receiver is compared by KType, so the interface and its Stub are each checked
            // against their own type.
            return param0 == ownerType &&
                    param1 == typeOf<Int>() &&
                    param2 == typeOf<Int>() &&
                    param3 == typeOf<Int>() &&
                    param4.javaType == IDisplayWindowRotationCallback::class.java
        }
    }
}
