/*
 * Shows another app's content in a SurfaceView by backing it with a virtual display. createDisplay
 * builds the display at the view's laid-out size, and refresh mirrors that display into a
 * SurfaceControl placed under this view's surface. Input from injectMotionEvent and injectKeyTap
 * is retargeted to the display's id. width, height and the two offsets drive both the FrameLayout
 * params set by updateLayout and the content location sent by updateDisplayLocation.
 * releaseResources removes the holder callback added in init and frees the mirror and the display.
 */
package app.display3

import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.Build
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.IWindowManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import app.garvemex.CallbackRunnable
import app.garvemex.IntegerCallback
import app.display.DisplayAttachCallback
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor
import app.util.ErrorReporter
import app.function.Callback
import app.function.LaunchListener
import app.appview.AppViewApi
import app.appview.AppViewHost
import app.appview.DisplaySettings

class AppSurfaceView(
    private val context: MainActivity,
    config: DisplaySettings
) : SurfaceView(context, null), AppViewApi, AppViewHost {

    /**
     * Null until createDisplay succeeds, and null again after releaseResources. Many methods below
     * return early or do nothing while it is null.
     */
    var virtualDisplay: VirtualDisplay? = null
    /**
     * Set only by refresh after a successful mirrorDisplay, and cleared only in releaseResources.
     */
    var mirrorControl: SurfaceControl? = null
    var viewCallback: LaunchListener? = null
    var pendingTexture: DisplayAttachCallback? = null

    private val config: DisplaySettings = config
    private val surfaceCallback: VirtualDisplaySurfaceCallback = VirtualDisplaySurfaceCallback(this)

    private var width: Double = 0.0
    private var height: Double = 0.0
    private var offsetX: Double = 0.0
    private var offsetY: Double = 0.0
    private var scalingFactor: Double = 1.0
    private var useInset: Boolean = false
    private var touchEnabled: Boolean = false

    /**
     * Stored by setLaunchListener and reset to an empty string by releaseResources.
     */
    var currentRoute: String = ""
    private var currentPackageName: String? = null
    /**
     * getCropRect returns this very object, so a caller that changes the returned Rect changes the
     * view's crop rect too.
     */
    private var cropRect: Rect = Rect()

    /**
     * A single transaction object shared by refresh and releaseResources. Each use ends with
     * apply().
     */
    val transaction: SurfaceControl.Transaction = SurfaceControl.Transaction()
    private val windowManager: IWindowManager = WindowManagerGlobal.getWindowManagerService()!!

    private val baseDisplayDensity: Int
        get() = context.resources.displayMetrics.densityDpi

    /**
     * updateDisplayLocation needs both conditions, because its window-session call passes this
     * view's window along with the display id.
     */
    private val ready: Boolean
        get() = virtualDisplay != null && isAttachedToWindow()

    /**
     * Example: 160 dpi at scale 1.5 gives floor(240.0) = 240. At scale 1.25 it gives 200.
     */
    val scaledDisplayDensity: Int
        get() = floor(baseDisplayDensity.toDouble() * getScalingFactor()).toInt()

    init {
        holder.addCallback(surfaceCallback)
        // Set before configure is called, so the call below passes the same scale. configure
        // therefore leaves useInset at its initial false.
        scalingFactor = config.scale

        configure(config.width, config.height, config.scale, useInset, IntegerCallback(3))
    }

    /**
     * Runs releaseResources when the object is finalized, so the display and mirror are freed even
     * if release was never called.
     */
    protected fun finalize() {
        releaseResources()
    }

    override fun configure(
        width: Double,
        height: Double,
        scale: Double,
        applyScale: Boolean,
        callback: Callback
    ) {
        this.width = width
        this.height = height
        // useInset changes only together with a new scale, and a call with the current scale
        // ignores applyScale. Example: going from 1.0 to 1.0 with applyScale true keeps useInset
        // false.
        if (scalingFactor != scale) {
            useInset = applyScale
            scalingFactor = scale
        }
        updateLayout()
        // The callback is not run here. It is posted through a CallbackRunnable to run 128 ms
        // later on the main-thread handler, after updateLayout has applied the new params.
        context.mainThreadHandler.postDelayed(CallbackRunnable(10, callback, this), 128L)
    }

    override fun attachTexture(callback: DisplayAttachCallback) {
        if (virtualDisplay != null) {
            callback.invoke(getViewId(), getTextureId(), this)
            return
        }
        // Only the latest callback is kept. A second call made before the display exists replaces
        // the first.
        pendingTexture = callback
    }

    override fun release() {
        releaseResources()
    }

    override fun setOffset(x: Double, y: Double) {
        offsetX = x
        offsetY = y
        // Moves the display content first and then the view's margins. The location update does
        // nothing until the view is ready.
        updateDisplayLocation()
        updateLayout()
    }

    override fun hide() {
        virtualDisplay?.setDisplayState(false)
    }

    override fun setLaunchListener(route: String, callback: LaunchListener) {
        viewCallback = callback
        currentRoute = route
        // Without a display the callback and route are only stored, and the callback is not called
        // here.
        if (virtualDisplay != null) {
            callback(getViewId(), getDisplayId(), route)
        }
    }

    override fun injectMotionEvent(motionEvent: MotionEvent) {
        val display = virtualDisplay ?: return
        // Rewrites the event's display id so that it is delivered to the virtual display and not
        // to the display the event came from.
        motionEvent.setDisplayId(display.display.displayId)
        // Asynchronous mode returns without waiting for the event to be handled.
        windowManager.injectInputAfterTransactionsApplied(
            motionEvent,
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC,
            true
        )
    }

    override fun injectKeyTap() {
        val display = virtualDisplay ?: return
        val displayId = display.display.displayId
        val inputManager = InputManager.getInstance()
        inputManager.injectInputEvent(
            DisplayKeyEvents.createKeyEvent(KeyEvent.ACTION_DOWN, displayId),
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
        inputManager.injectInputEvent(
            DisplayKeyEvents.createKeyEvent(KeyEvent.ACTION_UP, displayId),
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
    }

    override fun show() {
        virtualDisplay?.setDisplayState(true)
        // Re-applies the layout params and the content location after turning the display on.
        updateLayout()
        updateDisplayLocation()
    }

    override fun getViewId(): Int = config.viewId

    override fun getDisplayId(): Int {
        val display = virtualDisplay?.display
        // -1 means there is no display, both before createDisplay and after releaseResources.
        return display?.displayId ?: -1
    }

    /**
     * Only the first call that mirrors counts; later calls return while mirrorControl is set.
     */
    override fun refresh() {
        val existingControl = mirrorControl
        if (existingControl != null) {
            return
        }
        val newControl = SurfaceControl()
        // A false result throws and leaves mirrorControl null, so a later call tries again with a
        // new SurfaceControl.
        val mirrored = windowManager.mirrorDisplay(getDisplayId(), newControl)
        if (!mirrored) {
            throw IllegalStateException("Failed to mirror virtual display")
        }
        mirrorControl = newControl
        // Puts the mirror under this view's own surface and makes it visible in one applied
        // transaction.
        transaction.reparent(newControl, getSurfaceControl()).show(newControl).apply()
    }

    /**
     * Always -1. attachTexture passes this value to its callback.
     */
    fun getTextureId(): Int = -1

    override fun getTouchOffsetX(): Float {
        // On SDK 32 both touch offsets are reported as zero. On every other version they are the
        // current offsets.
        return if (Build.VERSION.SDK_INT == 32) 0.0f else offsetX.toFloat()
    }

    override fun getTouchOffsetY(): Float {
        return if (Build.VERSION.SDK_INT == 32) 0.0f else offsetY.toFloat()
    }

    override fun getCurrentPackageName(): String? = currentPackageName

    override fun setCurrentPackageName(packageName: String?) {
        currentPackageName = packageName
    }

    fun getCropRect(): Rect = cropRect

    fun setCropRect(rect: Rect) {
        cropRect = rect
    }

    /**
     * Example: offset (10.4, 20.7) with size 100.2 x 50.0 gives Rect(10, 20, 111, 70).
     */
    fun getPhysicalRect(): Rect {
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val right = ceil(width).toInt() + left
        val bottom = ceil(height).toInt() + top
        return Rect(left, top, right, bottom)
    }

    fun getTouchEnabled(): Boolean = touchEnabled

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setViewId(id: Int) = Unit

    fun getScalingFactor(): Double = scalingFactor

    /**
     * Sizes the display from the view's current laid-out width and height, not from the width and
     * height fields, and uses scaledDisplayDensity for the density.
     */
    fun createDisplay() {
        if (virtualDisplay != null) {
            // A second call throws. releaseResources must clear virtualDisplay before the display
            // can be built again.
            throw IllegalStateException("Trying to initialize for the second time.")
        }

        val width = getWidth()
        val height = getHeight()
        val displayName = "AppViewVirtualDisplay@${System.identityHashCode(this)}"
        val densityDpi = scaledDisplayDensity
        // Virtual display flags
        val flags = 1289

        val displayManager = context.getSystemService(DisplayManager::class.java)!!
        virtualDisplay = displayManager.createVirtualDisplay(
            displayName,
            width,
            height,
            densityDpi,
            null,
            flags
        )
        // On failure only an error is logged. virtualDisplay stays null and
        // dontOverrideDisplayInfo is skipped.
        if (virtualDisplay == null) {
            Log.e("AppView", "Failed to initialize AppView")
            return
        }
        windowManager.dontOverrideDisplayInfo(virtualDisplay!!.display.displayId)
    }

    fun updateLayout() {
        // Example: width 100.2 with useInset true gives ceil 101 + 1 = 102 pixels.
        val inset = if (useInset) 1 else 0
        val width = ceil(this.width).toInt() + inset
        val height = ceil(this.height).toInt() + inset
        val leftMargin = floor(offsetX).toInt()
        val topMargin = floor(offsetY).toInt()

        val windowManager = context.getSystemService(WindowManager::class.java)!!
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val screenWidth = metrics.widthPixels

        // This only warns. The oversized size is still applied below.
        if (height > screenHeight || width > screenWidth) {
            Log.w(
                "AppView",
                "Creating a virtual display of size: " +
                        "[$width, $height] may result in problems" +
                        "(https://github.com/flutter/flutter/issues/2897)." +
                        "It is larger than the device screen size: [$screenWidth, $screenHeight]."
            )
        }

        invalidate()

        val existingParams = getLayoutParams()
        // Existing FrameLayout params are edited in place. Params of any other type are replaced
        // by new FrameLayout params, which drops their other fields.
        val params = if (existingParams is FrameLayout.LayoutParams) {
            existingParams
        } else {
            FrameLayout.LayoutParams(width, height)
        }
        params.width = width
        params.height = height
        params.leftMargin = leftMargin
        params.topMargin = topMargin
        setLayoutParams(params)
    }

    fun releaseResources() {
        // The holder callback is removed first, so surface events after this point no longer reach
        // surfaceCallback.
        holder.removeCallback(surfaceCallback)
        val control = mirrorControl
        if (control != null) {
            // The mirror is detached from this view's surface before its control is released.
            transaction.reparent(control, null).apply()
            control.release()
            mirrorControl = null
        }
        // A second call finds mirrorControl and virtualDisplay already null, so only the callback
        // removal and the field resets run again.
        virtualDisplay?.release()
        virtualDisplay = null
        viewCallback = null
        currentRoute = ""
    }

    fun updateDisplayLocation() {
        if (!ready) {
            return
        }
        try {
            val displayId = virtualDisplay!!.display.displayId
            WindowManagerGlobal.getWindowSession().updateDisplayContentLocation(
                getWindow(),
                floor(offsetX).toInt(),
                floor(offsetY).toInt(),
                displayId
            )
        } catch (e: RemoteException) {
            // A RemoteException from the window session is passed to ErrorReporter and does not
            // propagate.
            ErrorReporter.report(e)
        }
    }

    companion object {
        const val INITIAL_STATE = 0

        @JvmStatic fun getVirtualDisplay(view: AppSurfaceView) = view.virtualDisplay
    }
}
