/*
 * Owns a virtual display that is created in the constructor from the width, height and scale in
 * settings, with no surface attached. attachSurface and refreshDisplay point the display at a
 * surface made by surfaceFactory. refreshDisplay swaps in a fresh surface and resizes the display,
 * and scheduleRefresh posts at most one pending SurfaceTask. A VirtualDisplayListener, registered
 * on the main-thread handler, reaches the internals through the companion accessors. release
 * unregisters the listener and frees the display and both kept surfaces.
 */
package app.display3

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.view.IWindowManager
import android.view.KeyEvent
import android.view.MotionEvent
import app.display.SurfaceProducerWrapper
import app.installer.NullaryAction
import app.function.Callback
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor
import app.appview.DisplaySettings

class VirtualDisplayManager(
    private val activity: MainActivity,
    settings: DisplaySettings,
    private val surfaceFactory: NullaryAction
) {

    @JvmField
    internal var refreshScheduled: Boolean = false
    /**
     * Set true only through markSurfaceReleased in the companion. Here it is read under the name
     * shouldStartMirroring.
     */
    var surfaceReleased: Boolean = false
    /**
     * When true, adds one pixel to each dimension. It starts false and is changed only through
     * shouldApplyPadding.
     */
    private var borderPadding: Boolean = false

    /**
     * Holds the surface replaced by the last refreshDisplay until the next refresh or release
     * frees it.
     */
    @JvmField
    internal var previousSurface: SurfaceProducerWrapper? = null
    @JvmField
    var surface: SurfaceProducerWrapper? = null

    var secondaryCallback: Callback? = null
    var frameCallback: Callback? = null
    var extraCallback: Callback? = null

    val displayManager: DisplayManager = activity.getSystemService(DisplayManager::class.java)!!
    val displayListener = VirtualDisplayListener(this)
    @JvmField
    var virtualDisplay: VirtualDisplay? = null

    private val inputManager: InputManager = InputManager.getInstance()
    private val windowManager: IWindowManager

    private var densityScale = 1.0
    /**
     * The requested size in pixels. It is rounded up with ceil wherever a display or surface size
     * is computed.
     */
    internal var width = 0.0
    internal var height = 0.0

    // The names PlatformViewWrapper uses for the members above.
    internal var densityCorrectionMultiplier by this::densityScale
    internal var shouldApplyPadding by this::borderPadding
    internal var textureEntryCallback by this::extraCallback
    internal var textureReadyCallback by this::secondaryCallback
    internal val surfaceAtomicRef get() = surface
    internal val shouldStartMirroring get() = surfaceReleased
    fun onReady() = refreshDisplay()

    init {
        windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"))
        densityScale = settings.scale
        width = settings.width
        height = settings.height
        // Registered before createVirtualDisplay runs below, so the listener can receive the event
        // for the new display.
        displayManager.registerDisplayListener(displayListener, activity.mainThreadHandler)
        if (virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }
        // At this point borderPadding is still false, so the first size is just ceil(width) by
        // ceil(height).
        val padding = if (borderPadding) 1 else 0
        val finalWidth = ceil(width).toInt() + padding
        val finalHeight = ceil(height).toInt() + padding
        // The factory result is cast, so any other type throws ClassCastException here.
        val newSurface = surfaceFactory.invoke() as SurfaceProducerWrapper
        surface = newSurface
        newSurface.setSize(finalWidth, finalHeight)

        val displayName = "VirtualDisplayManager@${System.identityHashCode(this)}"
        // Example: 320 dpi with scale 0.75 gives 240.
        val densityDpi = floor(activity.resources.displayMetrics.densityDpi * densityScale).toInt()
        // Virtual display flags
        val flags = 1289

        // The display starts with a null surface, and only attachSurface or refreshDisplay later
        // gives it the wrapper's surface.
        virtualDisplay = displayManager.createVirtualDisplay(displayName, finalWidth, finalHeight, densityDpi, null, flags)
    }

    /**
     * Runs release when the object is finalized, so the display and surfaces are freed even if
     * release was never called.
     */
    protected fun finalize() {
        release()
    }

    /**
     * Does nothing until the display exists. The current surface moves to previousSurface, releasing
     * an older one still kept there, before a new one is made and handed to the display.
     */
    fun refreshDisplay() {
        if (virtualDisplay == null) {
            return
        }
        val padding = if (borderPadding) 1 else 0
        val finalWidth = ceil(width).toInt() + padding
        val finalHeight = ceil(height).toInt() + padding
        // Freeing the older surface before the swap keeps at most two surfaces alive: the one the
        // display is leaving and the new one.
        previousSurface?.release()
        previousSurface = surface
        val newSurface = surfaceFactory.invoke() as SurfaceProducerWrapper
        surface = newSurface
        newSurface.setSize(finalWidth, finalHeight)
        // setSurface runs before resize, so the new size and density apply to a display already
        // drawing into the new surface.
        virtualDisplay?.setSurface(surface?.getSurface())

        val context = activity
        displayManager.registerDisplayListener(displayListener, context.mainThreadHandler)
        val densityDpi = floor(context.resources.displayMetrics.densityDpi * densityScale).toInt()
        virtualDisplay?.resize(finalWidth, finalHeight, densityDpi)
    }

    fun getContext(): Context {
        return activity
    }

    /**
     * Drops the surface before turning the display off. attachSurface undoes both steps in the
     * opposite order.
     */
    fun detachSurface() {
        virtualDisplay?.setSurface(null)
        virtualDisplay?.setDisplayState(false)
    }

    fun attachSurface() {
        virtualDisplay?.setDisplayState(true)
        // Uses whichever surface is current, which is null after release.
        virtualDisplay?.setSurface(surface?.getSurface())
    }

    /**
     * Coalesces requests: while refreshScheduled is true, further calls post nothing, so at most
     * one SurfaceTask waits on the 256 ms delay; the task clears it when it runs.
     */
    fun scheduleRefresh() {
        if (refreshScheduled) {
            return
        }
        refreshScheduled = true
        activity.mainThreadHandler.postDelayed(SurfaceTask(this, 0), 256L)
    }

    fun injectKeyEvents() {
        // Does nothing without a display. Otherwise it sends a down/up key pair from
        // InputKeyEvents to the display's id without waiting.
        val display = virtualDisplay ?: return
        val displayId = display.display.displayId
        val downEvent = InputKeyEvents.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
        inputManager.injectInputEvent(downEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        val upEvent = InputKeyEvents.createKeyEvent(KeyEvent.ACTION_UP, displayId)
        inputManager.injectInputEvent(upEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    /**
     * After the first call every field this frees is null, so a repeated call, for example from
     * finalize, only unregisters the listener again.
     */
    fun release() {
        displayManager.unregisterDisplayListener(displayListener)
        // The surface is detached before the display itself and the surfaces are released.
        virtualDisplay?.setSurface(null)
        virtualDisplay?.release()
        virtualDisplay = null
        surface?.release()
        surface = null
        previousSurface?.release()
        previousSurface = null
    }

    fun injectMotionEvent(motionEvent: MotionEvent) {
        val display = virtualDisplay ?: return
        // Retargets the event to the virtual display's id before it is injected asynchronously.
        motionEvent.displayId = display.display.displayId
        windowManager.injectInputAfterTransactionsApplied(motionEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC, true)
    }

    /**
     * Static accessors for VirtualDisplayListener.
     */
    companion object {
        @JvmStatic fun getVirtualDisplay(m: VirtualDisplayManager) = m.virtualDisplay
        @JvmStatic fun getDisplayManager(m: VirtualDisplayManager) = m.displayManager
        @JvmStatic fun getDisplayListener(m: VirtualDisplayManager) = m.displayListener
        @JvmStatic fun markSurfaceReleased(m: VirtualDisplayManager) { m.surfaceReleased = true }
        @JvmStatic fun getSecondaryCallback(m: VirtualDisplayManager) = m.secondaryCallback
        @JvmStatic fun getSurface(m: VirtualDisplayManager) = m.surface
        @JvmStatic fun clearSecondaryCallback(m: VirtualDisplayManager) { m.secondaryCallback = null }
        @JvmStatic fun getFrameCallback(m: VirtualDisplayManager) = m.frameCallback
        @JvmStatic fun clearFrameCallback(m: VirtualDisplayManager) { m.frameCallback = null }
    }
}
