/*
 * Drives a virtual display without a view, rendering into SurfaceProducerWrapper surfaces produced
 * by surfaceFactory. Construction reads the size and scale from config, registers a display
 * listener and creates the display. Resizes swap in a fresh surface and keep the replaced one in
 * previousSurface, and scheduleUpdate folds bursts of requests into one delayed DisplayRunnable.
 * Once the display exists, suspend, resume, injection and release all act on it; if creation fails
 * they do nothing, except release, which still frees the surface.
 */
package app.garvemex.system

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.util.Log
import android.view.IWindowManager
import android.view.KeyEvent
import android.view.MotionEvent
import app.garvemex.IntegerCallbackAdapter
import app.display.SurfaceProducerWrapper
import app.appview.DisplaySettings
import app.installer.NullaryAction
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

class VirtualDisplayManager(
    private val activity: MainActivity,
    config: DisplaySettings,
    private val surfaceFactory: NullaryAction,
) {
    @JvmField
    internal val displayManager = activity.getSystemService(DisplayManager::class.java)!!
    private val inputManager = InputManager.getInstance()
    private val windowManager =
        IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
    @JvmField
    internal var primaryCallback: IntegerCallbackAdapter? = null
    @JvmField
    internal var secondaryCallback: IntegerCallbackAdapter? = null
    /**
     * Assigned in init from config; read by the size and density calculations in updateDisplaySize
     * and createDisplay.
     */
    private var densityScale: Double
    private var baseWidth: Double
    private var baseHeight: Double
    @JvmField
    internal var updatePending = false
    /**
     * Only ever set to true in the code shown, through markResizeNeeded, and read as
     * shouldStartMirroring.
     */
    internal var resizeNeeded = false
    private var hasPadding = false
    @JvmField
    internal var display: VirtualDisplay? = null
    @JvmField
    internal var currentSurface: SurfaceProducerWrapper? = null
    @JvmField
    internal var previousSurface: SurfaceProducerWrapper? = null
    @JvmField
    internal var tertiaryCallback: IntegerCallbackAdapter? = null
    @JvmField
    internal val displayListener = DisplayWatcher(this)

    // The names PlatformViewWrapper uses for the members above.
    internal var screenWidthDp by this::baseWidth
    internal var screenHeightDp by this::baseHeight
    internal var densityCorrectionMultiplier by this::densityScale
    internal var shouldApplyPadding by this::hasPadding
    internal var textureEntryCallback by this::tertiaryCallback
    internal var textureReadyCallback by this::secondaryCallback
    /**
     * Returns whichever surface is current at the moment of reading.
     */
    internal val surfaceAtomicRef get() = currentSurface
    internal val shouldStartMirroring get() = resizeNeeded
    fun onReady() = updateDisplaySize()

    /**
     * The fields must be set before createDisplay, which sizes the display from them; the listener
     * is registered before the display is created.
     */
    init {
        densityScale = config.densityScale()
        baseWidth = config.baseWidth()
        baseHeight = config.baseHeight()
        displayManager.registerDisplayListener(displayListener, activity.mainThreadHandler)
        createDisplay()
    }

    @Suppress("FinalizeDeprecation")
    protected fun finalize() {
        releaseDisplay()
    }

    /**
     * Does nothing without a display. Otherwise, baseWidth 1279.4 with padding gives ceil 1280 + 1
     * = 1281, and a 160 dpi screen with densityScale 1.5 gives density 240.
     */
    fun updateDisplaySize() {
        if (display == null) return
        val padValue = if (hasPadding) 1 else 0
        val widthPx = ceil(baseWidth).toInt() + padValue
        val heightPx = ceil(baseHeight).toInt() + padValue
        // The replaced surface is kept in previousSurface until the display has changed
        // (DisplayRunnable) or releaseDisplay; an older one still kept is released here.
        previousSurface?.release()
        previousSurface = currentSurface
        currentSurface = surfaceFactory() as SurfaceProducerWrapper
        currentSurface!!.setSize(widthPx, heightPx)
        // The display is pointed at the new surface before it is resized to that surface's size.
        display?.surface = currentSurface?.getSurface()
        val handler = activity.mainThreadHandler
        // The same listener is registered again with the main-thread handler at each resize.
        displayManager.registerDisplayListener(displayListener, handler)
        display?.resize(
            widthPx,
            heightPx,
            floor((activity.resources.displayMetrics.densityDpi * densityScale)).toInt(),
        )
    }

    fun getContext(): Context = activity

    /**
     * The display is created with no surface; currentSurface is attached only later, by
     * resumeDisplay or updateDisplaySize.
     */
    private fun createDisplay() {
        check(display == null) { "Trying to initialize for the second time." }
        val padValue = if (hasPadding) 1 else 0
        val widthPx = ceil(baseWidth).toInt() + padValue
        val heightPx = ceil(baseHeight).toInt() + padValue
        currentSurface = surfaceFactory() as SurfaceProducerWrapper
        currentSurface!!.setSize(widthPx, heightPx)
        val displayName = "VirtualDisplayManager@${System.identityHashCode(this)}"
        display =
            displayManager.createVirtualDisplay(
                displayName,
                widthPx,
                heightPx,
                floor((activity.resources.displayMetrics.densityDpi * densityScale)).toInt(),
                null,
                VIRTUAL_DISPLAY_FLAGS,
            )
        // After a failure currentSurface stays allocated until releaseDisplay, and every method
        // that needs the display does nothing.
        if (display == null) {
            Log.e(TAG, "Failed to initialize AppView")
            return
        }
        windowManager.dontOverrideDisplayInfo(display!!.display.displayId)
    }

    /**
     * Suspend detaches the surface and then switches the display off; resume does the same in
     * reverse order.
     */
    fun suspendDisplay() {
        display?.surface = null
        display?.setDisplayState(false)
    }

    fun resumeDisplay() {
        display?.setDisplayState(true)
        display?.surface = currentSurface?.getSurface()
    }

    fun scheduleUpdate() {
        // While updatePending is set, further calls post nothing, so a burst of requests yields
        // one delayed update; DisplayRunnable clears it when the update runs.
        if (updatePending) return
        updatePending = true
        activity.mainThreadHandler.postDelayed(DisplayRunnable(this, 0), RESIZE_DELAY_MS)
    }

    /**
     * A down event and then an up event for this display, sent asynchronously; nothing is sent
     * without a display.
     */
    fun injectKeyEvents() {
        val display = display ?: return
        val displayId = display.display.displayId
        val downEvent = KeyEventHelper.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
        inputManager.injectInputEvent(downEvent, INJECT_INPUT_EVENT_MODE_ASYNC)
        val upEvent = KeyEventHelper.createKeyEvent(KeyEvent.ACTION_UP, displayId)
        inputManager.injectInputEvent(upEvent, INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    /**
     * The listener is unregistered first, and the display is detached from its surface before it
     * is released, then both surfaces are freed. A repeated call finds every field null.
     */
    fun releaseDisplay() {
        displayManager.unregisterDisplayListener(displayListener)
        display?.surface = null
        display?.release()
        display = null
        currentSurface?.release()
        currentSurface = null
        previousSurface?.release()
        previousSurface = null
    }

    /**
     * Rewrites the caller's event to this display's id in place before the window manager injects
     * it.
     */
    fun injectMotionEvent(event: MotionEvent) {
        val display = display ?: return
        val displayId = display.display.displayId
        event.displayId = displayId
        windowManager.injectInputAfterTransactionsApplied(event, INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    companion object {
        private const val TAG = "VirtualDisplayManager"

        // Flag bits passed to DisplayManager.createVirtualDisplay.
        private const val VIRTUAL_DISPLAY_FLAGS = 1289

        private const val INJECT_INPUT_EVENT_MODE_ASYNC = 0

        private const val RESIZE_DELAY_MS = 256L

        @JvmStatic fun markResizeNeeded(m: VirtualDisplayManager) { m.resizeNeeded = true }
    }
}
