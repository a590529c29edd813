/*
 * Hosts a virtual display inside a SurfaceView. The view sizes and places itself in a FrameLayout
 * from a size and offset given in fractional pixels. It builds one VirtualDisplay on a supplied
 * Surface and injects touch and key events into that display. The constructor registers the
 * surface callback and runs configure with the settings' size and scale. Until createDisplay
 * succeeds, attachTexture and setLaunchListener only store their argument, injection returns
 * early, and show and hide only change visibility; release and finalize leave virtualDisplay null
 * again.
 */
package app.garvemex

import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.IWindowManager
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import app.appview.AppViewHost
import app.appview.DisplaySettings
import app.function.LaunchListener
import app.function.Callback
import app.display.DisplayAttachCallback
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

class AppView(context: MainActivity, settings: DisplaySettings) : SurfaceView(context, null), AppViewHost {

    private val viewConfig: DisplaySettings = settings
    /**
     * Added to the holder in init and removed again by release and finalize.
     */
    private val surfaceCallback = AppViewSurfaceCallback(this)
    /**
     * Null until createDisplay succeeds, and null again after release or finalize; getDisplayId
     * then returns -1 and input injection returns early.
     */
    internal var virtualDisplay: VirtualDisplay? = null
    internal var viewCallback: LaunchListener? = null
    /**
     * Set when attachTexture runs before the display exists; cleared only by clearPendingRenderer.
     */
    internal var pendingRenderer: DisplayAttachCallback? = null
    /**
     * When true, updateLayout adds one pixel to both layout dimensions; only configure changes it,
     * and only together with a new scale.
     */
    private var useDensityPadding = false
    /**
     * Size and offset are kept in fractional pixels; updateLayout and getPhysicalRect round sizes
     * up and offsets down.
     */
    private var physicalWidth = 0.0
    private var physicalHeight = 0.0
    private var offsetX = 0.0
    private var offsetY = 0.0
    private var currentPackageName: String? = null
    private var touchEnabled = false
    private var scalingFactor = 1.0
    internal var viewName = ""
    private val inputManager = InputManager.getInstance()
    private val windowManagerService: IWindowManager = WindowManagerGlobal.getWindowManagerService()!!

    init {
        getHolder().addCallback(surfaceCallback)
        // Setting the scale before configure makes configure see no change, so useDensityPadding
        // stays false for the first layout.
        scalingFactor = viewConfig.scalingFactor
        configure(
            viewConfig.width, 
            viewConfig.height, 
            viewConfig.scalingFactor, 
            useDensityPadding, 
            IntegerCallback(0)
        )
    }

    var cropRect: Rect = Rect()

    private fun getBaseDisplayDensity(): Int {
        return getContext().getResources().getDisplayMetrics().densityDpi
    }

    /**
     * Multiplies the context's densityDpi by the scale and rounds down: 320 dpi at 1.5 gives 480,
     * and at 0.333 gives 106.
     */
    internal fun getScaledDisplayDensity(): Int {
        val baseDensity = getBaseDisplayDensity().toDouble()
        return floor(getScalingFactor() * baseDensity).toInt()
    }

    /**
     * With a display, the renderer is invoked at once with the view id, the texture id -1 and this
     * view; without one, it replaces any renderer stored earlier.
     */
    override fun attachTexture(renderer: DisplayAttachCallback) {
        if (virtualDisplay != null) {
            renderer.invoke(getViewId(), getTextureId(), this)
            return
        }
        pendingRenderer = renderer
    }

    fun clearPendingRenderer() {
        pendingRenderer = null
    }

    /**
     * Sizes the display from the view's current laid-out width and height, not from physicalWidth
     * and physicalHeight. A second call while a display exists throws IllegalStateException from
     * check. If creation returns null, only an error is logged, so virtualDisplay stays null and a
     * later call can try again.
     */
    fun createDisplay(surface: Surface) {
        val vd = virtualDisplay
        check(vd == null) { "Trying to initialize for the second time." }
        val width = getWidth()
        val height = getHeight()
        val displayManager: DisplayManager = getContext().getSystemService(DisplayManager::class.java)!!
        // The identity hash keeps display names distinct between AppView instances.
        val name = "AppViewVirtualDisplay@${System.identityHashCode(this)}"
        virtualDisplay = displayManager.createVirtualDisplay(
            name, 
            width, 
            height, 
            getScaledDisplayDensity(), 
            surface, 
            1289
        )
        if (virtualDisplay == null) {
            Log.e("AppView", "Failed to initialize AppView")
        }
    }

    override fun setOffset(x: Double, y: Double) {
        offsetX = x
        offsetY = y
        updateLayout()
    }

    override fun hide() {
        // The display is switched off before the view is hidden; show reverses both steps.
        virtualDisplay?.setDisplayState(false)
        setVisibility(View.GONE)
    }

    /**
     * The listener and name are always stored, but the listener is called right away only if the
     * display already exists.
     */
    override fun setLaunchListener(name: String, listener: LaunchListener) {
        viewCallback = listener
        viewName = name
        if (virtualDisplay != null) {
            listener(getViewId(), getDisplayId(), name)
        }
    }

    override fun injectMotionEvent(event: MotionEvent) {
        val display = virtualDisplay
        if (display == null) {
            return
        }
        // The caller's event is changed in place so it is delivered to the virtual display instead
        // of its original one.
        event.setDisplayId(display.getDisplay().getDisplayId())
        val isDownOrMouse = event.getAction() == MotionEvent.ACTION_DOWN || event.isFromSource(InputDevice.SOURCE_MOUSE)
        val isUp = event.getAction() == MotionEvent.ACTION_UP
        // syncInputTransactions runs before a down or any mouse event and after an up; other
        // actions such as moves are injected without it.
        if (isDownOrMouse) {
            windowManagerService.syncInputTransactions(true)
        }
        inputManager.injectInputEvent(event, 0)
        if (isUp) {
            windowManagerService.syncInputTransactions(true)
        }
    }

    override fun injectKeyTap() {
        val display = virtualDisplay
        if (display == null) {
            return
        }
        // Two events from KeyEventHelper.createBackKeyEvent, first with 0 and then with 1, are
        // injected into the virtual display; nothing happens before createDisplay.
        val displayId = display.getDisplay().getDisplayId()
        val input = inputManager
        input.injectInputEvent(KeyEventHelper.createBackKeyEvent(0, displayId), 0)
        input.injectInputEvent(KeyEventHelper.createBackKeyEvent(1, displayId), 0)
    }

    /**
     * Performs the same teardown as release.
     */
    fun finalize() {
        getHolder().removeCallback(surfaceCallback)
        virtualDisplay?.release()
        virtualDisplay = null
        viewCallback = null
        viewName = ""
    }

    override fun show() {
        virtualDisplay?.setDisplayState(true)
        setVisibility(View.VISIBLE)
        // updateLayout reapplies the stored size and offset to the layout params after the view
        // becomes visible.
        updateLayout()
    }

    override fun getCurrentPackageName(): String? = currentPackageName

    override fun getDisplayId(): Int {
        return virtualDisplay?.display?.displayId ?: -1
    }

    /**
     * Offsets are floored and sizes ceiled, without the padding pixel updateLayout may add: offset
     * 10.6 and width 100.2 give left 10 and right 111.
     */
    fun getPhysicalRect(): Rect {
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val width = ceil(physicalWidth).toInt()
        val height = ceil(physicalHeight).toInt()
        return Rect(left, top, width + left, height + top)
    }

    fun getScalingFactor(): Double = scalingFactor

    fun getTextureId(): Int = -1

    fun getTouchEnabled(): Boolean = touchEnabled

    override fun getTouchOffsetX(): Float = 0f

    override fun getTouchOffsetY(): Float = 0f

    override fun getViewId(): Int = viewConfig.viewId

    override fun configure(
        width: Double,
        height: Double,
        scale: Double,
        padding: Boolean,
        callback: Callback,
    ) {
        // The size is always stored, but the padding flag is taken only when scale differs from
        // the current scaling factor; with an unchanged scale it is ignored.
        physicalWidth = width
        physicalHeight = height
        if (scalingFactor != scale) {
            useDensityPadding = padding
            scalingFactor = scale
        }
        updateLayout()
        // The callback is handed to CallbackRunnable and posted on the main thread 128 ms after
        // the layout update.
        getContext().getMainThreadHandler().postDelayed(CallbackRunnable(0, callback, this), 128L)
    }

    /**
     * A width of 799.3 with padding becomes 801, and an offset of 20.9 becomes a left margin of
     * 20. Sizes larger than the real screen metrics are only logged; the view is still laid out at
     * that size. Existing FrameLayout params are reused, otherwise new ones are created.
     */
    fun updateLayout() {
        val padding = if (useDensityPadding) 1 else 0
        val width = ceil(physicalWidth).toInt() + padding
        val height = ceil(physicalHeight).toInt() + padding
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val windowManager: WindowManager = getContext().getSystemService(WindowManager::class.java)!!
        val metrics = DisplayMetrics()
        windowManager.getDefaultDisplay().getRealMetrics(metrics)
        val heightPixels = metrics.heightPixels
        if (height > heightPixels || width > metrics.widthPixels) {
            Log.w(
                "AppView",
                "Creating a virtual display of size: [" + width + ", " + height +
                    "] may result in problems(https://github.com/flutter/flutter/issues/2897).It is larger than the device screen size: [" +
                    metrics.widthPixels + ", " + heightPixels + "]."
            )
        }
        invalidate()
        val params = (getLayoutParams() as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(width, height)
        params.width = width
        params.height = height
        params.leftMargin = left
        params.topMargin = top
        setLayoutParams(params)
    }

    /**
     * Removes the surface callback and releases the display; because virtualDisplay becomes null,
     * createDisplay can run again afterwards.
     */
    override fun release() {
        getHolder().removeCallback(surfaceCallback)
        virtualDisplay?.release()
        virtualDisplay = null
        viewCallback = null
        viewName = ""
    }

    override fun setCurrentPackageName(name: String?) {
        currentPackageName = name
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setViewId(id: Int) {}

    companion object {
        const val DEFAULT_ID = 0
    }
}
