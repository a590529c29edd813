/*
 * Bridges Flutter platform-view requests to per-app display hosts. The constructor picks a
 * SystemController kind and a launcher by Android SDK level, and routes the launcher's start
 * results to the app-state event stream. createView builds a host for that kind, hands it a
 * DisplayAttachCallback, records it in viewsById and, for hosts that are Views, adds it under the
 * FlutterView. Other methods look hosts up by view id to show, hide, dispose or feed them rebuilt
 * touch events, or pass messages to the launcher. mSurfaceViewHolder must be assigned before
 * createView runs.
 */
package app.display

import app.appview.AppLauncherBase
import app.appview.AppViewHost
import app.appview.DisplaySettings
import app.garvemex.AppView
import app.garvemex.DisplayAppLauncher
import app.garvemex.PlatformViewWrapper
import app.garvemex.SystemController
import app.garvemex.system.AppView as TaskAppView
import app.garvemex.system.TaskController
import app.display2.AppView as SecondaryAppView
import app.display2.SecondaryDisplayController
import app.display3.AppSurfaceView
import app.display3.OverlayAppStarter
import app.installer.MediaEventStreamHandler
import app.installer.NullaryAction
import app.installer.ValueHandler
import app.garvemex.AppStartAction
import app.support.SurfaceHolderCallback
import android.os.Build
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View
import com.example.car_launcher.MainActivity
import io.flutter.embedding.android.AndroidTouchProcessor
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch
import java.util.HashMap
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.android.MotionEventTracker

class VirtualDisplayController(
    val activity: MainActivity,
    val appStateEvents: MediaEventStreamHandler,
    val renderer: FlutterRenderer,
    val useHybridComposition: Boolean
) {
    /**
     * createView always reads this and disposeView reads it for View hosts; until it is assigned,
     * those reads throw UninitializedPropertyAccessException.
     */
    lateinit var mSurfaceViewHolder: SurfaceHolderCallback
    /**
     * Hosts keyed by Flutter view id, kept apart from the launcher's own viewsById, which
     * DisplayAttachCallback fills.
     */
    val viewsById = HashMap<Int, AppViewHost>()

    /**
     * dispatchTouchEvent pops original events from this shared tracker by motion event id.
     */
    val motionEventTracker = MotionEventTracker.getInstance()
    val factory: SystemController
    val launcher: AppLauncherBase

    init {
        // Only Q, R, S, S_V2 and TIRAMISU are accepted; any other SDK level throws from the
        // constructor. S and S_V2 share kind 5, which createView handles in its else branch.
        factory = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> SystemController(
                activity = activity, kind = 3
            )

            Build.VERSION_CODES.R -> SystemController(
                activity = activity, kind = 4
            )

            Build.VERSION_CODES.S -> SystemController(
                activity = activity, kind = 5
            )

            Build.VERSION_CODES.S_V2 -> SystemController(
                activity = activity, kind = 5
            )

            Build.VERSION_CODES.TIRAMISU -> SystemController(
                activity = activity, kind = 0
            )

            else -> {
                throw RuntimeException("Unsupported android version: ${Build.VERSION.SDK_INT}")
            }
        }

        // Chosen by the same SDK level, so each factory kind pairs with one launcher type, e.g. R
        // gives kind 4 and a TaskController.
        launcher = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> SecondaryDisplayController(activity)
            Build.VERSION_CODES.R -> TaskController(activity)
            Build.VERSION_CODES.S -> OverlayAppStarter(activity)
            Build.VERSION_CODES.S_V2 -> OverlayAppStarter(activity)
            Build.VERSION_CODES.TIRAMISU -> DisplayAppLauncher(activity)

            else -> {
                throw RuntimeException("Unsupported android version: ${Build.VERSION.SDK_INT}")
            }
        }

        // Each app start result goes to Flutter as a "--car/app-start" event whose map holds the
        // package name and the success flag.
        launcher.callback = { pkgName, success ->
            appStateEvents.send(
                "--car/app-start", mapOf(
                    "pkgName" to pkgName,
                    "success" to success
                )
            )
        }
        launcher.packageChangedListener = AppStartAction(1, this)
    }

    fun createView(request: VirtualDisplayViewCreationRequest, callback: ValueHandler) {
        // A second request for a live view id fails here with IllegalStateException before any
        // host is built; disposeView frees the id.
        check(viewsById[request.viewId] == null) { "Exist mirror display entry" }

        val settings = DisplaySettings(
            request.viewId, request.logicalWidth, request.logicalHeight, request.scale
        )
        // Only the hybrid-composition wrappers receive this action; the plain hosts are built from
        // the activity and settings alone.
        val touchProcessCallback = NullaryAction(2, this)

        // Branches on the kind fixed in init: 0 for TIRAMISU, 3 for Q, 4 for R, and else, which
        // catches kind 5 for S and S_V2. With hybrid composition each gets a PlatformViewWrapper
        // with its own integer from 0 to 3, otherwise a kind-specific host class.
        val view: AppViewHost = when (factory.kind) {
            0 -> if (useHybridComposition) PlatformViewWrapper(
                factory.activity,
                settings,
                touchProcessCallback,
                0
            ) else AppView(
                factory.activity, settings
            )

            3 -> if (useHybridComposition) PlatformViewWrapper(
                factory.activity,
                settings,
                touchProcessCallback,
                1
            ) else SecondaryAppView(
                factory.activity, settings
            )

            4 -> if (useHybridComposition) PlatformViewWrapper(
                factory.activity,
                settings,
                touchProcessCallback,
                2
            ) else TaskAppView(
                factory.activity, settings
            )

            else -> if (useHybridComposition) PlatformViewWrapper(
                factory.activity,
                settings,
                touchProcessCallback,
                3
            ) else AppSurfaceView(
                factory.activity, settings
            )
        }

        // The attach callback registers the host with the launcher and reports the texture id,
        // throwing if the host's displayId is -1.
        view.attachTexture(
            DisplayAttachCallback(
                controller = this@VirtualDisplayController, callback = callback
            )
        )
        // Reached only if attachTexture returns normally, so an exception thrown there leaves the
        // id free.
        viewsById[request.viewId] = view

        // Insert into the flutter surface view hierarchy
        val parent = (mSurfaceViewHolder.surfaceView as FlutterSurfaceView).parent as FlutterView

        // Make the touch processor keep track of motion events
        var field = FlutterView::class.java.getDeclaredField("androidTouchProcessor")
        // Both fields are reached by reflection; if either is absent, getDeclaredField throws
        // NoSuchFieldException.
        field.isAccessible = true

        // When the field holds null, the flag is left unset and createView carries on.
        val touchHandle = field.get(parent) as AndroidTouchProcessor?
        touchHandle?.also {
            val memberField = AndroidTouchProcessor::class.java.getDeclaredField("trackMotionEvents")
            memberField.isAccessible = true
            memberField.set(it, true)
        }

        // Only hosts that are Android Views join the FlutterView; other host types are registered
        // but not added to the hierarchy.
        if (view is View) {
            parent.addView(view)
        }
    }

    fun disposeView(viewId: Int) {
        // The launcher is told first, even for an unknown id; the steps below run only if this
        // controller held the host.
        launcher.removeView(viewId)

        val view = viewsById.remove(viewId)
        if (view != null) {
            if (view is View) {
                // Found again through the surface view's parent, the same FlutterView that
                // createView added it to.
                val parent = (mSurfaceViewHolder.surfaceView as FlutterSurfaceView).parent
                (parent as FlutterView).removeView(view)
            }

            // hide runs before release for every removed host.
            view.hide()
            view.release()
        }
    }

    fun isSupported(pkgName: String): Boolean = launcher.isAppVisible(pkgName)
    
    /**
     * Unknown view ids are ignored here and in startView and stopView through the safe call.
     */
    fun pauseView(viewId: Int) {
        viewsById[viewId]?.hide()
    }

    fun startView(viewId: Int) {
        viewsById[viewId]?.show()
    }

    fun stopView(viewId: Int) {
        // stopView only sends injectKeyTap; the host stays registered and is neither hidden nor
        // released.
        viewsById[viewId]?.injectKeyTap()
    }

    fun dispatchMessage(viewId: Int, paramsJsonStr: String) {
        launcher.sendMessage(viewId, paramsJsonStr)
    }

    fun dispatchDisplayMessage(paramsJsonStr: String) {
        // Targets the activity's own display id, not the display of any hosted view.
        launcher.sendDisplayMessage(activity.displayId, paramsJsonStr)
    }

    fun dispatchTouchEvent(touchEvent: PlatformViewTouch?) {
        // A null touchEvent throws NullPointerException at the !!; an id with no host drops the
        // event silently.
        val view = viewsById[touchEvent!!.viewId] ?: return

        val density = activity.resources.displayMetrics.density
        // Each raw pointer is a list of nine doubles in fixed order: orientation, pressure, size,
        // tool major and minor, touch major and minor, x, y.
        val pointers = (touchEvent.rawPointerCoords as List<*>).map {
            @Suppress("UNCHECKED_CAST")
            val elementValue = it as List<Any>
            val pointer = PointerCoords()
            pointer.orientation = (elementValue[0] as Double).toFloat()
            pointer.pressure = (elementValue[1] as Double).toFloat()
            pointer.size = (elementValue[2] as Double).toFloat()
            // The four axis lengths are multiplied by screen density, e.g. touchMajor 10.0 at
            // density 2.75 becomes 27.5.
            pointer.toolMajor = (elementValue[3] as Double).toFloat() * density
            pointer.toolMinor = (elementValue[4] as Double).toFloat() * density
            pointer.touchMajor = (elementValue[5] as Double).toFloat() * density
            pointer.touchMinor = (elementValue[6] as Double).toFloat() * density
            // x and y are not scaled, only shifted by the host's touch offset: x 100.0 with
            // touchOffsetX 40 gives 140.0.
            pointer.x = (elementValue[7] as Double).toFloat() + view.touchOffsetX
            pointer.y = (elementValue[8] as Double).toFloat() + view.touchOffsetY

            // A zero size or pressure becomes 1.0; any other value passes through unchanged.
            if (pointer.size == 0.0f) pointer.size = 1.0f
            if (pointer.pressure == 0.0f) pointer.pressure = 1.0f

            return@map pointer
        }.toTypedArray()

        // Each property entry is a list whose first two elements, pointer id and tool type, are
        // cast to Int.
        val pointerProps = (touchEvent.rawPointerPropertiesList as List<*>).map {
            val elementValue = it as List<*>
            val pointerProp = PointerProperties()
            pointerProp.id = elementValue[0] as Int
            pointerProp.toolType = elementValue[1] as Int
            return@map pointerProp
        }.toTypedArray()

        val entryKey = MotionEventTracker.MotionEventId(touchEvent.motionEventId)

        // Reuse the original event's attributes when it is still tracked
        val container = motionEventTracker.pop(entryKey)
        // pop removes the tracked event, so a given motionEventId is reused at most once; its
        // times, meta and button state, precision, device, edge flags, source and flags replace
        // the channel's, while action, pointer count, properties and coords come from the channel.
        if (container !== null) {
            val motionEvent = MotionEvent.obtain(
                container.getDownTime(),
                container.getEventTime(),
                touchEvent.action,
                touchEvent.pointerCount,
                pointerProps,
                pointers,
                container.getMetaState(),
                container.getButtonState(),
                container.getXPrecision(),
                container.getYPrecision(),
                container.getDeviceId(),
                container.getEdgeFlags(),
                container.getSource(),
                container.getFlags()
            )

            view.injectMotionEvent(motionEvent)
            // The event is recycled right after injection, so injectMotionEvent must not keep a
            // reference to it.
            motionEvent.recycle()
        } else {
            // With no tracked event every attribute comes from the channel, with downTime and
            // eventTime converted to Long.
            val motionEvent = MotionEvent.obtain(
                touchEvent.downTime.toLong(),
                touchEvent.eventTime.toLong(),
                touchEvent.action,
                touchEvent.pointerCount,
                pointerProps,
                pointers,
                touchEvent.metaState,
                touchEvent.buttonState,
                touchEvent.xPrecision,
                touchEvent.yPrecision,
                touchEvent.deviceId,
                touchEvent.edgeFlags,
                touchEvent.source,
                touchEvent.flags
            )

            view.injectMotionEvent(motionEvent)
            motionEvent.recycle()
        }
    }
}
