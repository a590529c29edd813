/*
 * Embeds other apps inside the launcher. It is a SurfaceView that owns a private virtual display
 * and moves that display's content under a container layer attached to its own surface. After
 * initVirtualDisplayFrom creates the display, the content size, scale and offset set through
 * configure and setOffset drive two things together: the view's FrameLayout size and margins, and
 * the content location reported to the window session and the input method. Listeners and attach
 * targets given before the display exists are only stored; once it exists they are called at once.
 * Input reaches the embedded apps by injection tagged with the display's id.
 */
package app.garvemex.system

import app.function.Callback
import app.function.LaunchListener
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceSession
import android.view.SurfaceView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import app.garvemex.CallbackRunnable
import app.garvemex.IntegerCallback
import app.display.DisplayAttachCallback
import app.appview.AppViewHost
import app.appview.DisplaySettings
import app.util.ErrorReporter
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

class AppView(context: MainActivity, private val config: DisplaySettings) : SurfaceView(context), AppViewHost {
    /**
     * Null until initVirtualDisplay succeeds and again after teardown; most methods below do
     * nothing while it is null.
     */
    @JvmField internal var virtualDisplay: VirtualDisplay? = null
    @JvmField internal var surfaceControl: SurfaceControl? = null
    /**
     * Launch listener and its package, kept by setLaunchListener whether or not the display exists
     * yet, and cleared by teardown.
     */
    @JvmField internal var inputCallback: LaunchListener? = null
    /**
     * Target handed to attachTexture while no display existed; it is only stored here.
     */
    @JvmField internal var pendingTarget: DisplayAttachCallback? = null
    private var hasPadding = false
    /**
     * Content size and offset in pixels, kept as doubles; everywhere they are turned into pixels,
     * sizes are rounded up and offsets rounded down.
     */
    private var contentWidth = 0.0
    private var contentHeight = 0.0
    private var offsetX = 0.0
    private var offsetY = 0.0
    var touchEnabled = false
    private var currentPackage: String? = null
    private val surfaceCallback = SurfaceHolderCallback(this)
    private var scale = 1.0
    @JvmField internal var pendingPackage = ""
    /**
     * One transaction reused to show the container layer and to detach it in teardown.
     */
    val transaction = SurfaceControl.Transaction()
    private val inputMethodManager = context.getSystemService(InputMethodManager::class.java)!!
    private val windowManager = WindowManagerGlobal.getWindowManagerService()!!
    var cropRect = Rect()

    /**
     * scale is set from config before configure runs, so configure sees an equal scale and skips
     * its padding branch; for example, with densityScale 1.5, scale becomes 1.5, configure(...,
     * 1.5, false, ...) compares 1.5 with 1.5 and hasPadding stays false.
     */
    init {
        holder.addCallback(surfaceCallback)
        scale = config.densityScale()
        configure(
            config.baseWidth(),
            config.baseHeight(),
            config.densityScale(),
            hasPadding,
            IntegerCallback(2),
        )
    }

    @Suppress("FinalizeDeprecation")
    protected fun finalize() {
        teardown()
    }

    private fun getBaseDisplayDensity(): Int = context.resources.displayMetrics.densityDpi

    /**
     * Base dpi times the scale, rounded down: 320 dpi at 0.75 gives 240, and 213 dpi at 1.5 gives
     * 319.5, which becomes 319.
     */
    private fun getScaledDisplayDensity(): Int =
        floor(getBaseDisplayDensity() * getScalingFactor()).toInt()

    private fun isReady(): Boolean = virtualDisplay != null && isAttachedToWindow

    /**
     * The view's own transform followed by a shift of offsetX and offsetY, reported to the input
     * method as the display's screen transform.
     */
    private fun getScreenToTaskMatrix(): Matrix = Matrix().apply {
        set(getMatrix())
        postTranslate(offsetX.toFloat(), offsetY.toFloat())
    }

    /**
     * The display takes the view's current width and height, not contentWidth and contentHeight,
     * and the scaled density.
     */
    private fun initVirtualDisplay(surfaceSession: SurfaceSession) {
        // A failed earlier attempt leaves virtualDisplay null, so a retry passes this check; only
        // a second call after a successful one throws.
        check(virtualDisplay == null) { "Trying to initialize for the second time." }
        val width = getWidth()
        val height = getHeight()
        val displayManager = context.getSystemService(DisplayManager::class.java)!!
        // The identity hash gives each instance's display a distinct name.
        val displayName = "AppViewVirtualDisplay@${System.identityHashCode(this)}"
        virtualDisplay =
            displayManager.createVirtualDisplay(
                displayName,
                width,
                height,
                getScaledDisplayDensity(),
                null,
                VIRTUAL_DISPLAY_FLAGS,
            )
        // On failure nothing else is set up: surfaceControl stays null and no content is
        // reparented.
        if (virtualDisplay == null) {
            Log.e(TAG, "Failed to initialize AppView")
            return
        }
        val displayId = virtualDisplay!!.display.displayId
        // A container layer parented to this view's surface; the display's content is moved under
        // it, so it is drawn as part of this view's surface.
        surfaceControl =
            SurfaceControl.Builder(surfaceSession)
                .setContainerLayer()
                .setParent(getSurfaceControl())
                .setName("AppViewVirtualDisplay")
                .build()
        // A RemoteException here is only reported; the layer is still shown below.
        try {
            WindowManagerGlobal.getWindowSession()
                .reparentDisplayContent(window, surfaceControl, displayId)
            windowManager.dontOverrideDisplayInfo(displayId)
        } catch (e: RemoteException) {
            ErrorReporter.report(e)
        }
        transaction.show(surfaceControl).apply()
    }

    private fun updateLayoutParams() {
        // Padding adds one pixel to each side length: contentWidth 799.2 gives ceil 800, and 801
        // with padding.
        val padValue = if (hasPadding) 1 else 0
        val widthPx = ceil(contentWidth).toInt() + padValue
        val heightPx = ceil(contentHeight).toInt() + padValue
        val marginLeft = floor(offsetX).toInt()
        val marginTop = floor(offsetY).toInt()
        val windowManager = context.getSystemService(WindowManager::class.java)!!
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealMetrics(metrics)
        // An oversized display only logs a warning; the layout is still applied with the full
        // size.
        if (heightPx > metrics.heightPixels || widthPx > metrics.widthPixels) {
            Log.w(
                TAG,
                "Creating a virtual display of size: [$widthPx, $heightPx] may result in problems(https://github.com/flutter/flutter/issues/2897)." +
                    "It is larger than the device screen size: [${metrics.widthPixels}, ${metrics.heightPixels}].",
            )
        }
        invalidate()
        // Existing FrameLayout params are reused and updated. Params of any other type cast to
        // null and are replaced by new FrameLayout params, so the margins only work inside a
        // FrameLayout.
        var layoutParams = getLayoutParams() as? FrameLayout.LayoutParams
        if (layoutParams == null) layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
        layoutParams.width = widthPx
        layoutParams.height = heightPx
        layoutParams.leftMargin = marginLeft
        layoutParams.topMargin = marginTop
        setLayoutParams(layoutParams)
    }

    /**
     * Does nothing until the display exists and the view is attached. It then sends the screen
     * transform to the input method and moves the display content to the rounded-down offset, so
     * 10.7 becomes 10.
     */
    private fun updateDisplayLocation() {
        if (!isReady()) return
        try {
            val displayId = virtualDisplay!!.display.displayId
            inputMethodManager.reportActivityView(displayId, getScreenToTaskMatrix())
            WindowManagerGlobal.getWindowSession()
                .updateDisplayContentLocation(window, floor(offsetX).toInt(), floor(offsetY).toInt(), displayId)
        } catch (e: RemoteException) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Reports a null matrix for the display; teardown calls this while the display and its id
     * still exist.
     */
    private fun reportActivityView() {
        val displayId = virtualDisplay?.display?.displayId ?: return
        inputMethodManager.reportActivityView(displayId, null)
    }

    /**
     * The container layer is detached and released before the display is released. A second call
     * finds both fields null and only clears the listener state again.
     */
    private fun teardown() {
        holder.removeCallback(surfaceCallback)
        surfaceControl?.let {
            transaction.reparent(it, null).apply()
            it.release()
            surfaceControl = null
        }
        virtualDisplay?.let {
            reportActivityView()
            it.release()
            virtualDisplay = null
        }
        inputCallback = null
        pendingPackage = ""
    }

    /**
     * The content location is sent before the view's layout params change.
     */
    override fun setOffset(offsetX: Double, offsetY: Double) {
        this.offsetX = offsetX
        this.offsetY = offsetY
        updateDisplayLocation()
        updateLayoutParams()
    }

    /**
     * The display is switched off as well as the view being hidden; show turns it back on and
     * reapplies layout and location.
     */
    override fun hide() {
        virtualDisplay?.setDisplayState(false)
        setVisibility(GONE)
    }

    /**
     * With a display the listener is called at once with the view id, display id and package;
     * without one it waits in inputCallback and pendingPackage.
     */
    override fun setLaunchListener(packageName: String, listener: LaunchListener?) {
        inputCallback = listener
        pendingPackage = packageName
        if (virtualDisplay != null) listener?.invoke(getViewId(), getDisplayId(), packageName)
    }

    /**
     * Changes the caller's event in place to point at this view's display before the window
     * manager injects it.
     */
    override fun injectMotionEvent(event: MotionEvent) {
        val displayId = virtualDisplay?.display?.displayId ?: return
        event.displayId = displayId
        windowManager.injectInputAfterTransactionsApplied(event, INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    /**
     * Sends a down event and then an up event to this display, both asynchronously; nothing is
     * sent without a display.
     */
    override fun injectKeyTap() {
        val displayId = virtualDisplay?.display?.displayId ?: return
        val inputManager = InputManager.getInstance()
        val downEvent = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
        inputManager.injectInputEvent(downEvent, INJECT_INPUT_EVENT_MODE_ASYNC)
        val upEvent = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_UP, displayId)
        inputManager.injectInputEvent(upEvent, INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    override fun show() {
        virtualDisplay?.setDisplayState(true)
        setVisibility(VISIBLE)
        updateLayoutParams()
        updateDisplayLocation()
    }

    override fun getCurrentPackageName(): String? = currentPackage

    /**
     * -1 when no display exists.
     */
    override fun getDisplayId(): Int = virtualDisplay?.display?.displayId ?: -1

    /**
     * Same rounding as the layout but without the padding pixel: offset (10.5, 20.2) and content
     * 100.3 x 50 give Rect(10, 20, 111, 70).
     */
    fun getPhysicalRect(): Rect {
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val widthPx = ceil(contentWidth).toInt()
        val heightPx = ceil(contentHeight).toInt()
        return Rect(left, top, left + widthPx, top + heightPx)
    }

    fun getScalingFactor(): Double = scale

    /**
     * Always -1; this is the id attachTexture passes to its target.
     */
    fun getTextureId(): Int = -1

    override fun getTouchOffsetX(): Float = offsetX.toFloat()

    override fun getTouchOffsetY(): Float = offsetY.toFloat()

    override fun getViewId(): Int = config.viewId

    /**
     * Ignores its argument; the view id always comes from config.viewId.
     */
    fun setViewId(viewId: Int) = Unit

    /**
     * Padding and scale are taken together and only when the new scale differs from the current
     * one; with an equal scale the hasPadding argument is ignored. The callback is posted 128 ms
     * later on the main thread, wrapped in a CallbackRunnable.
     */
    override fun configure(width: Double, height: Double, scale: Double, hasPadding: Boolean, callback: Callback?) {
        contentWidth = width
        contentHeight = height
        updateDisplayLocation()
        if (this.scale != scale) {
            this.hasPadding = hasPadding
            this.scale = scale
        }
        updateLayoutParams()
        context.mainThreadHandler.postDelayed(CallbackRunnable(9, callback, this), 128L)
    }

    /**
     * Calls the target at once when the display exists; otherwise it is only stored in
     * pendingTarget, replacing any earlier one.
     */
    override fun attachTexture(target: DisplayAttachCallback) {
        if (virtualDisplay != null) {
            target.invoke(getViewId(), getTextureId(), this)
        } else {
            pendingTarget = target
        }
    }

    override fun release() {
        teardown()
    }

    override fun setCurrentPackageName(packageName: String?) {
        currentPackage = packageName
    }

    /**
     * Static entry points into the private members for callers outside this class.
     */
    companion object {
        private const val TAG = "AppView"
        private const val INJECT_INPUT_EVENT_MODE_ASYNC = 0

        // Flag bits passed to DisplayManager.createVirtualDisplay.
        private const val VIRTUAL_DISPLAY_FLAGS = 1289
        const val DEFAULT_VALUE = 0

        @JvmStatic fun getDensityDpi(view: AppView) = view.getScaledDisplayDensity()
        @JvmStatic fun initVirtualDisplayFrom(view: AppView, session: SurfaceSession) = view.initVirtualDisplay(session)
        @JvmStatic fun refreshLocation(view: AppView) = view.updateDisplayLocation()
        @JvmStatic fun reportActivityViewOf(view: AppView) = view.reportActivityView()
    }
}
