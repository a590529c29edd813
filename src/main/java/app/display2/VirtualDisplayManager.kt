/*
 * Owns a virtual display that renders into surfaces from surfaceProvider, sized from the settings'
 * width, height and density scale. The constructor registers a display listener on the main-thread
 * handler and creates the display immediately. resize swaps in a new surface and resizes the
 * display, pause and resume detach and reattach the current surface, and release tears everything
 * down. At most two surfaces are alive at once: the current one and the one it replaced. Motion
 * events go through the window manager service, and key taps go through InputManager.
 */
package app.display2

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.util.Log
import android.view.IWindowManager
import android.view.MotionEvent
import app.garvemex.IntegerCallbackAdapter
import app.display.SurfaceProducerWrapper
import app.installer.NullaryAction
import app.appview.DisplaySettings
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

class VirtualDisplayManager(
    private val context: MainActivity,
    settings: DisplaySettings,
    private val surfaceProvider: NullaryAction,
) {
    private val displayManager: DisplayManager =
        context.getSystemService(DisplayManager::class.java)!!
    private val displayListener: DisplayChangeListener = DisplayChangeListener(this)
    private val inputManager = InputManager.getInstance()
    private val windowManager: IWindowManager =
        IWindowManager.Stub.asInterface(ServiceManager.getService("window"))
    /**
     * Sizes are rounded up and gain one extra pixel when padded is set. Density is this scale
     * times the device dpi, rounded down.
     */
    private var densityScale: Double = settings.scalingFactor
    private var baseWidth: Double = settings.width
    private var baseHeight: Double = settings.height
    @JvmField
    internal var virtualDisplay: VirtualDisplay? = null
    internal var focusCallback: IntegerCallbackAdapter? = null
    private var stateCallback: IntegerCallbackAdapter? = null
    @JvmField
    internal var attachCallback: IntegerCallbackAdapter? = null
    @JvmField
    internal var scheduled: Boolean = false
    /**
     * Set only through markInvalidated and read through shouldStartMirroring.
     */
    internal var invalidated: Boolean = false
    private var padded: Boolean = false
    @JvmField
    internal var surface: SurfaceProducerWrapper? = null
    @JvmField
    internal var previousSurface: SurfaceProducerWrapper? = null

    // The names PlatformViewWrapper uses for the members above.
    internal var screenWidthDp by this::baseWidth
    internal var screenHeightDp by this::baseHeight
    internal var densityCorrectionMultiplier by this::densityScale
    internal var shouldApplyPadding by this::padded
    internal var textureEntryCallback by this::attachCallback
    internal var textureAvailableCallback by this::stateCallback
    /**
     * These two are read-only views of surface and invalidated.
     */
    internal val surfaceAtomicRef get() = surface
    internal val shouldStartMirroring get() = invalidated
    /**
     * Behaves exactly like resize, including doing nothing when no display exists.
     */
    fun onReady() = resize()

    /**
     * The listener is registered before the display is created.
     */
    init {
        displayManager.registerDisplayListener(displayListener, context.mainThreadHandler)
        initialize()
    }

    protected fun finalize() {
        release()
    }

    /**
     * Does nothing without a display. The new surface is sized and attached before the display is
     * resized, so the display renders into a surface of the new size. For example, a base of 399.5
     * x 200 with padding gives 401 x 201, and scale 1.5 on a 320 dpi screen gives 480.
     */
    fun resize() {
        if (virtualDisplay == null) return
        val pad = if (padded) 1 else 0
        val width = ceil(baseWidth).toInt() + pad
        val height = ceil(baseHeight).toInt() + pad
        // The old surface is kept until the display has changed (DisplayTask) or release(); an
        // older one still kept is released here.
        previousSurface?.release()
        previousSurface = surface
        val surf = surfaceProvider.invoke() as SurfaceProducerWrapper
        surface = surf
        surf.setSize(width, height)
        val surfaceRef = surface?.getSurface()
        virtualDisplay?.setSurface(surfaceRef)
        val handler = context.mainThreadHandler
        displayManager.registerDisplayListener(displayListener, handler)
        val densityDpi = floor(
            densityScale * context.resources.displayMetrics.densityDpi
        ).toInt()
        virtualDisplay?.resize(width, height, densityDpi)
    }

    fun getContext(): Context = context

    /**
     * Throws if a display already exists. The display is created with no surface attached, and the
     * new surface is attached later by resize or resume. If creation fails, the field stays null
     * and the surface stays allocated until release.
     */
    fun initialize() {
        if (virtualDisplay != null) throw IllegalStateException("Trying to initialize for the second time.")
        val pad = if (padded) 1 else 0
        val width = ceil(baseWidth).toInt() + pad
        val height = ceil(baseHeight).toInt() + pad
        val surf = surfaceProvider.invoke() as SurfaceProducerWrapper
        surface = surf
        surf.setSize(width, height)
        val name = "VirtualDisplayManager@" + System.identityHashCode(this)
        val densityDpi = floor(
            densityScale * context.resources.displayMetrics.densityDpi
        ).toInt()
        val vd = displayManager.createVirtualDisplay(name, width, height, densityDpi, null, 265)
        virtualDisplay = vd
        if (vd == null) {
            Log.e("VirtualDisplayManager", "Failed to initialize AppView")
        } else {
            windowManager.dontOverrideDisplayInfo(vd.display.displayId)
        }
    }

    /**
     * Detaches the surface before turning the display off. resume reverses the order and
     * reattaches the current surface, not the previous one.
     */
    fun pause() {
        virtualDisplay?.setSurface(null)
        virtualDisplay?.setDisplayState(false)
    }

    fun resume() {
        virtualDisplay?.setDisplayState(true)
        val surfaceRef = surface?.getSurface()
        virtualDisplay?.setSurface(surfaceRef)
    }

    fun scheduleInit() {
        if (scheduled) return
        scheduled = true
        // While a call's runnable waits, further calls post nothing; DisplayTask clears the flag
        // when it runs.
        context.mainThreadHandler.postDelayed(DisplayTask(this, 0), 256L)
    }

    /**
     * Sends a down event and then an up event through InputManager, unlike injectMotionEvent,
     * which uses the window manager service. Does nothing without a display.
     */
    fun sendKeyPress() {
        val vd = virtualDisplay ?: return
        val displayId = vd.display.displayId
        val down = KeyEventUtils.createKeyEvent(0, displayId)
        inputManager.injectInputEvent(down, 0)
        val up = KeyEventUtils.createKeyEvent(1, displayId)
        inputManager.injectInputEvent(up, 0)
    }

    /**
     * The listener is unregistered first, so no display callbacks arrive during teardown. The
     * surface is detached before the display is released. Afterwards, resize, pause, resume and
     * injection do nothing, and initialize could run again.
     */
    fun release() {
        displayManager.unregisterDisplayListener(displayListener)
        virtualDisplay?.setSurface(null)
        virtualDisplay?.release()
        virtualDisplay = null
        surface?.release()
        surface = null
        previousSurface?.release()
        previousSurface = null
    }

    /**
     * Retargets the event to the virtual display. Does nothing without one.
     */
    fun injectMotionEvent(event: MotionEvent) {
        val vd = virtualDisplay ?: return
        event.setDisplayId(vd.display.displayId)
        windowManager.injectInputAfterTransactionsApplied(event, 0)
    }

    /**
     * Static accessors for DisplayChangeListener.
     */
    companion object {
        @JvmStatic fun getVirtualDisplay(m: VirtualDisplayManager) = m.virtualDisplay
        @JvmStatic fun getDisplayManager(m: VirtualDisplayManager) = m.displayManager
        @JvmStatic fun getDisplayListener(m: VirtualDisplayManager) = m.displayListener
        @JvmStatic fun markInvalidated(m: VirtualDisplayManager) { m.invalidated = true }
        @JvmStatic fun getStateCallback(m: VirtualDisplayManager) = m.stateCallback
        @JvmStatic fun getSurface(m: VirtualDisplayManager) = m.surface
        @JvmStatic fun clearStateCallback(m: VirtualDisplayManager) { m.stateCallback = null }
        @JvmStatic fun getFocusCallback(m: VirtualDisplayManager) = m.focusCallback
        @JvmStatic fun clearFocusCallback(m: VirtualDisplayManager) { m.focusCallback = null }
    }
}
