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
import app.host.DisplaySettings
import app.installer.NullaryAction
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Owns one virtual display and the surface it renders into. Creation happens in the constructor;
 * if it fails, display stays null and the public methods return early or do nothing.
 */
class VirtualDisplayManager(
    private val activity: MainActivity,
    config: DisplaySettings,
    private val surfaceFactory: NullaryAction,
) {
    private val displayManager = activity.getSystemService(DisplayManager::class.java)
    private val inputManager = InputManager.getInstance()
    private val windowManager =
        IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
    private var primaryCallback: IntegerCallbackAdapter? = null
    private var secondaryCallback: IntegerCallbackAdapter? = null
    private val densityScale: Double
    private val baseWidth: Double
    private val baseHeight: Double
    private var updatePending = false
    private var resizeNeeded = false
    private val hasPadding = false
    private var display: VirtualDisplay? = null
    private var currentSurface: SurfaceProducerWrapper? = null
    private var previousSurface: SurfaceProducerWrapper? = null
    private var tertiaryCallback: IntegerCallbackAdapter? = null
    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            // Only changes to this manager's own display count. The listener then removes itself,
            // so only the first change after each resize is handled.
            override fun onDisplayChanged(displayId: Int) {
                val current = display ?: return
                if (current.display.displayId != displayId) return
                displayManager.unregisterDisplayListener(this)
                resizeNeeded = true
                primaryCallback = null
                secondaryCallback = null
            }
        }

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

    fun updateDisplaySize() {
        if (display == null) return
        val padValue = if (hasPadding) 1 else 0
        // Size is rounded up so a fractional base size is never cut short: 800.4 x 480.0 becomes
        // 801 x 480, plus 1 on each side when hasPadding is set.
        val widthPx = ceil(baseWidth).toInt() + padValue
        val heightPx = ceil(baseHeight).toInt() + padValue
        // The replaced surface is kept in previousSurface rather than released here;
        // releaseDisplay releases it.
        previousSurface = currentSurface
        currentSurface = surfaceFactory()
        currentSurface!!.setSize(widthPx, heightPx)
        display?.surface = currentSurface?.getSurface()
        val handler = activity.mainThreadHandler
        // Re-registered before resize so the change event caused by the resize below is seen.
        displayManager.registerDisplayListener(displayListener, handler)
        // Density is floored: 320 dpi with a scale of 1.33 gives 425.
        display?.resize(
            widthPx,
            heightPx,
            floor((activity.resources.displayMetrics.densityDpi * densityScale)).toInt(),
        )
    }

    fun getContext(): Context = activity

    private fun createDisplay() {
        // A second call throws IllegalStateException.
        check(display == null) { "Trying to initialize for the second time." }
        val padValue = if (hasPadding) 1 else 0
        val widthPx = ceil(baseWidth).toInt() + padValue
        val heightPx = ceil(baseHeight).toInt() + padValue
        currentSurface = surfaceFactory()
        currentSurface!!.setSize(widthPx, heightPx)
        // identityHashCode keeps the display name distinct per instance.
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
        if (display == null) {
            Log.e(TAG, "Failed to initialize AppView")
            return
        }
        windowManager.dontOverrideDisplayInfo(display!!.display.displayId)
    }

    /**
     * The surface is detached before the display is switched off; resumeDisplay does the reverse
     * order.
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
        // one delayed update.
        if (updatePending) return
        updatePending = true
        activity.mainThreadHandler.postDelayed(DisplayRunnable(this, 0), RESIZE_DELAY_MS)
    }

    fun injectKeyEvents() {
        val display = display ?: return
        val displayId = display.display.displayId
        // Down then up, so the target display receives one complete key press.
        val downEvent = KeyEventHelper.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
        inputManager.injectInputEvent(downEvent, INJECT_INPUT_EVENT_MODE_ASYNC)
        val upEvent = KeyEventHelper.createKeyEvent(KeyEvent.ACTION_UP, displayId)
        inputManager.injectInputEvent(upEvent, INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    /**
     * The listener is removed first, so no change event arrives for a display being torn down.
     * Each field is nulled after release, so a second call, such as from finalize, releases
     * nothing twice.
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

    fun injectMotionEvent(event: MotionEvent) {
        val display = display ?: return
        val displayId = display.display.displayId
        // This overwrites the caller's displayId so the event is routed to the virtual display.
        event.displayId = displayId
        windowManager.injectInputAfterTransactionsApplied(event, INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    companion object {
        private const val TAG = "VirtualDisplayManager"

        // Flag bits passed to DisplayManager.createVirtualDisplay.
        private const val VIRTUAL_DISPLAY_FLAGS = 1289

        /**
         * Same value as InputManager's asynchronous mode: injection returns without waiting for
         * the event to be handled.
         */
        private const val INJECT_INPUT_EVENT_MODE_ASYNC = 0

        /**
         * Requests within 256 ms of the first collapse into one update.
         */
        private const val RESIZE_DELAY_MS = 256L
    }
}
