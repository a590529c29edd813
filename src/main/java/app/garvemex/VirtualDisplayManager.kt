/*
 * Owns a VirtualDisplay whose output goes to SurfaceProducerWrapper surfaces made by
 * surfaceFactory. init registers the display listener, creates a wrapper sized to the content and
 * creates the display without a surface. The wrapper's surface therefore reaches the display only
 * through resize or attachSurface. resize swaps in a fresh wrapper and keeps the old one in
 * previousSurface, while scheduleResize batches requests onto the main thread. Input is injected
 * into the display as in AppView, release frees the display and both surfaces, and
 * DisplayChangeListener reads and clears state through the companion accessors.
 */
package app.garvemex

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.util.Log
import android.view.IWindowManager
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import app.appview.DisplaySettings
import app.display.SurfaceProducerWrapper
import app.function.Callback
import app.installer.NullaryAction
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

class VirtualDisplayManager(
    private val activity: MainActivity,
    displaySettings: DisplaySettings,
    private val surfaceFactory: NullaryAction,
) {

    internal val displayManager: DisplayManager = activity.getSystemService(DisplayManager::class.java)!!
    /**
     * Registered in init and again on every resize; release unregisters it.
     */
    internal val displayListener = DisplayChangeListener(this)
    private val inputManager = InputManager.getInstance()
    private val windowManager: IWindowManager =
        IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
    /**
     * Scale and size come from the settings and can be changed through the delegated properties
     * below; new values take effect at the next resize.
     */
    private var densityScale: Double = displaySettings.scalingFactor
    private var contentWidth: Double = displaySettings.width
    private var contentHeight: Double = displaySettings.height
    @JvmField
    internal var currentSurface: SurfaceProducerWrapper? = null
    /**
     * Read and cleared through the companion accessors.
     */
    internal var pendingCallback: Callback? = null
    internal var activeCallback: Callback? = null
    @JvmField
    internal var fallbackCallback: IntegerCallbackAdapter? = null
    @JvmField
    internal var virtualDisplay: VirtualDisplay? = null
    /**
     * Set by scheduleResize, so that further requests are dropped until the posted run clears it.
     */
    @JvmField
    internal var resizePending = false
    /**
     * Set only through markSurfaceDirty and exposed as shouldStartMirroring.
     */
    internal var surfaceDirty = false
    private var paddingEnabled = false
    /**
     * Holds the wrapper replaced by the last resize until it is released.
     */
    @JvmField
    internal var previousSurface: SurfaceProducerWrapper? = null

    // The names PlatformViewWrapper uses for the members above.
    internal var width by this::contentWidth
    internal var height by this::contentHeight
    internal var densityCorrectionMultiplier by this::densityScale
    internal var shouldApplyPadding by this::paddingEnabled
    internal var textureEntryCallback by this::fallbackCallback
    internal var textureReadyCallback by this::activeCallback
    internal val surfaceAtomicRef get() = currentSurface
    internal val shouldStartMirroring get() = surfaceDirty
    /**
     * Runs resize, which does nothing while no display exists.
     */
    fun onReady() = resize()

    init {
        displayManager.registerDisplayListener(displayListener, activity.mainThreadHandler)
        val virtualDisplay = virtualDisplay
        // virtualDisplay is always null at this point, so this check cannot fail during
        // construction.
        check(virtualDisplay == null) { "Trying to initialize for the second time." }
        val paddedWidth = ceil(contentWidth).toInt()
        // paddingEnabled is still false here, so the first size is just the rounded-up content:
        // 720.4 by 1280 gives 721 by 1280.
        val width = paddedWidth + if (paddingEnabled) 1 else 0
        val paddedHeight = ceil(contentHeight).toInt()
        val height = paddedHeight + if (paddingEnabled) 1 else 0
        // The cast throws ClassCastException if the factory returns any other type.
        val surface = surfaceFactory.invoke() as SurfaceProducerWrapper
        currentSurface = surface
        surface.setSize(width, height)
        this.virtualDisplay = displayManager.createVirtualDisplay(
            "VirtualDisplayManager@" + System.identityHashCode(this), 
            width, 
            height, 
            floor(activity.getResources().displayMetrics.densityDpi.toDouble() * densityScale).toInt(), 
            null as Surface?, 
            1289
        )
        if (this.virtualDisplay == null) {
            Log.e("VirtualDisplayManager", "Failed to initialize AppView")
        }
    }

    fun finalize() {
        release()
    }

    /**
     * The new wrapper is sized and set as the display's surface before the display itself is
     * resized. With padding, a width of 720.4 becomes 722.
     */
    fun resize() {
        val display = virtualDisplay
        if (display == null) {
            return
        }
        val paddedWidth2 = ceil(contentWidth).toInt()
        val width = paddedWidth2 + if (paddingEnabled) 1 else 0
        val paddedHeight = ceil(contentHeight).toInt() + if (paddingEnabled) 1 else 0
        // The outgoing surface is kept in previousSurface until the display has changed
        // (VirtualDisplayRunnable) or release(); an older one still kept is freed here.
        previousSurface?.release()
        previousSurface = currentSurface
        val surface = surfaceFactory.invoke() as SurfaceProducerWrapper
        currentSurface = surface
        surface.setSize(width, paddedHeight)
        virtualDisplay?.setSurface(currentSurface?.getSurface())
        val handler = activity.getMainThreadHandler()
        // Registers the display listener again with the main-thread handler.
        displayManager.registerDisplayListener(displayListener, handler)
        virtualDisplay?.resize(
            width, 
            paddedHeight, 
            floor(activity.getResources().displayMetrics.densityDpi.toDouble() * densityScale).toInt()
        )
    }

    fun getContext(): Context {
        return activity
    }

    /**
     * Removes the surface first and then turns the display off; attachSurface does the reverse,
     * turning the display on before setting currentSurface's surface.
     */
    fun detachSurface() {
        val display = virtualDisplay
        if (display != null) {
            display.setSurface(null)
        }
        val display2 = virtualDisplay
        if (display2 != null) {
            display2.setDisplayState(false)
        }
    }

    fun attachSurface() {
        val display = virtualDisplay
        if (display != null) {
            display.setDisplayState(true)
        }
        val display2 = virtualDisplay
        if (display2 != null) {
            display2.setSurface(currentSurface?.getSurface())
        }
    }

    /**
     * Calls made while a run is pending are dropped, so a burst of requests collapses into one run
     * 256 ms later; the run clears the pending flag.
     */
    fun scheduleResize() {
        if (resizePending) {
            return
        }
        resizePending = true
        // VirtualDisplayRunnable is posted with this manager and 0, to run after 256 ms.
        activity.getMainThreadHandler().postDelayed(VirtualDisplayRunnable(this, 0), 256L)
    }

    fun injectKeyTap() {
        val display = virtualDisplay
        if (display == null) {
            return
        }
        // Two events from KeyEventFactory.createKeyEvent, first with 0 and then with 1, go to the
        // virtual display.
        val displayId = display.getDisplay().getDisplayId()
        val input = inputManager
        input.injectInputEvent(KeyEventFactory.createKeyEvent(0, displayId), 0)
        input.injectInputEvent(KeyEventFactory.createKeyEvent(1, displayId), 0)
    }

    /**
     * The listener is unregistered and the surface detached before the display is released; then
     * both wrappers are released. A second call finds every field null and only unregisters the
     * listener again.
     */
    fun release() {
        displayManager.unregisterDisplayListener(displayListener)
        val display = virtualDisplay
        if (display != null) {
            display.setSurface(null)
        }
        val display2 = virtualDisplay
        if (display2 != null) {
            display2.release()
        }
        virtualDisplay = null
        val surface = currentSurface
        if (surface != null) {
            surface.release()
        }
        currentSurface = null
        val previousSurface = previousSurface
        if (previousSurface != null) {
            previousSurface.release()
        }
        this.previousSurface = null
    }

    fun injectMotionEvent(event: android.view.MotionEvent) {
        val display = virtualDisplay
        if (display == null) {
            return
        }
        // Changes the caller's event in place so it targets the virtual display.
        event.setDisplayId(display.getDisplay().getDisplayId())
        // Input transactions are synced before a down or mouse event and after an up.
        val isDownOrMouse = event.getAction() == MotionEvent.ACTION_DOWN || event.isFromSource(InputDevice.SOURCE_MOUSE)
        val isUp = event.getAction() == MotionEvent.ACTION_UP
        if (isDownOrMouse) {
            windowManager.syncInputTransactions(true)
        }
        inputManager.injectInputEvent(event, 0)
        if (isUp) {
            windowManager.syncInputTransactions(true)
        }
    }

    /**
     * Static accessors for DisplayChangeListener.
     */
    companion object {
        @JvmStatic fun getVirtualDisplay(m: VirtualDisplayManager) = m.virtualDisplay
        @JvmStatic fun getDisplayManager(m: VirtualDisplayManager) = m.displayManager
        @JvmStatic fun getDisplayListener(m: VirtualDisplayManager) = m.displayListener
        @JvmStatic fun markSurfaceDirty(m: VirtualDisplayManager) { m.surfaceDirty = true }
        @JvmStatic fun getActiveCallback(m: VirtualDisplayManager) = m.activeCallback
        @JvmStatic fun getCurrentSurface(m: VirtualDisplayManager) = m.currentSurface
        @JvmStatic fun clearActiveCallback(m: VirtualDisplayManager) { m.activeCallback = null }
        @JvmStatic fun getPendingCallback(m: VirtualDisplayManager) = m.pendingCallback
        @JvmStatic fun clearPendingCallback(m: VirtualDisplayManager) { m.pendingCallback = null }
    }
}
