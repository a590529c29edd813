/*
 * Puts one of four manager classes behind the AppViewApi and AppViewHost interfaces. init picks
 * the class from type, and every later call switches on the same type and casts delegate back to
 * that class. Lifecycle and input calls forward directly, though each manager names its methods
 * differently. configure stores a new size and density only when the size moves by more than one
 * pixel or the density differs, and otherwise reports the current texture id at once.
 * setLaunchListener and attachTexture either call the wrapped callback immediately when the
 * manager's flag is set, or store the adapter on the manager for it to call later.
 */
package app.garvemex

import android.view.MotionEvent
import app.display.DisplayAttachCallback
import app.installer.NullaryAction
import com.example.car_launcher.MainActivity
import io.flutter.view.TextureRegistry
import app.function.Callback
import app.function.LaunchListener
import app.appview.AppViewApi
import app.appview.AppViewHost
import app.appview.DisplaySettings
import kotlin.math.abs
import kotlin.math.ceil

/**
 * activity, viewParams and action are handed to whichever manager init builds; viewParams is also
 * kept for getViewId.
 */
class PlatformViewWrapper(
    activity: MainActivity,
    private val viewParams: DisplaySettings,
    action: NullaryAction,
    private val type: Int
) : AppViewApi, AppViewHost {
    /**
     * Holds the package last passed to setLaunchListener. Empty until then.
     */
    var launchPackage: String = ""

    /**
     * Held as Any and cast back in each member according to type, so every cast succeeds only
     * because init built the matching class.
     */
    private val delegate: Any

    init {
        // 0, 1 and 2 pick their managers. Any other value, 3 included, gets display3's manager, as
        // every member below reads it.
        when (type) {
            0 -> delegate = VirtualDisplayManager(activity, viewParams, action)
            1 -> delegate = app.display2.VirtualDisplayManager(activity, viewParams, action)
            2 -> delegate = app.garvemex.system.VirtualDisplayManager(activity, viewParams, action)
            else -> delegate = app.display3.VirtualDisplayManager(activity, viewParams, action)
        }
    }

    /**
     * Gives the id of the manager's current display, or -1 while the manager has no display object
     * or that object has no display.
     */
    override fun getDisplayId(): Int = when (type) {
            0 -> (delegate as VirtualDisplayManager).virtualDisplay
                ?.display?.displayId
                ?: -1
            1 -> (delegate as app.display2.VirtualDisplayManager).virtualDisplay
                ?.display?.displayId
                ?: -1
            // The type 2 manager exposes its display object as display rather than virtualDisplay,
            // hence the display.display chain.
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).display
                ?.display?.displayId
                ?: -1
            else -> (delegate as app.display3.VirtualDisplayManager).virtualDisplay
                ?.display?.displayId
                ?: -1
        }

    /**
     * Each branch of the getter and setter uses the same backing field, so this acts as a plain
     * nullable property for any type; it starts null.
     */
    private var currentPackage: String? = null
        get() = when (type) {
            0 -> field
            1 -> field
            2 -> field
            else -> field
        }
        set(value) {
            when (type) {
                0 -> field = value
                1 -> field = value
                2 -> field = value
                else -> field = value
            }
        }

    override fun getCurrentPackageName(): String? = currentPackage

    override fun setCurrentPackageName(packageName: String?) {
        currentPackage = packageName
    }

    /**
     * Every type returns viewParams.viewId.
     */
    override fun getViewId(): Int = when (type) {
            0 -> viewParams.viewId
            1 -> viewParams.viewId
            2 -> viewParams.viewId
            else -> viewParams.viewId
        }

    private fun dispatchDown(x: Double, y: Double) {
        when (type) {
            0 -> {}
            1 -> {}
            2 -> {}
            else -> {}
        }
    }

    private fun dispatchCancel(x: Double, y: Double) {
        when (type) {
            0 -> {}
            1 -> {}
            2 -> {}
            else -> {}
        }
    }

    private fun dispatchUp(x: Double, y: Double) {
        when (type) {
            0 -> {}
            1 -> {}
            2 -> {}
            else -> {}
        }
    }

    private fun dispatchMove(x: Double, y: Double) {
        when (type) {
            0 -> {}
            1 -> {}
            2 -> {}
            else -> {}
        }
    }

    /**
     * Returns 0 for every type, as does getTouchOffsetY.
     */
    override fun getTouchOffsetX(): Float = when (type) {
            0 -> 0f
            1 -> 0f
            2 -> 0f
            else -> 0f
        }

    override fun getTouchOffsetY(): Float = when (type) {
            0 -> 0f
            1 -> 0f
            2 -> 0f
            else -> 0f
        }

    override fun setOffset(x: Double, y: Double) {
        when (type) {
            0 -> {}
            1 -> {}
            2 -> {}
            else -> {}
        }
    }

    /**
     * Types 0 and 3 detach the surface, type 1 pauses and type 2 suspends its display; show calls
     * the matching opposite on each.
     */
    override fun hide() {
        when (type) {
            0 -> (delegate as VirtualDisplayManager).detachSurface()
            1 -> (delegate as app.display2.VirtualDisplayManager).pause()
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).suspendDisplay()
            else -> (delegate as app.display3.VirtualDisplayManager).detachSurface()
        }
    }

    /**
     * Each branch first records packageName in launchPackage and wraps launchListener in an
     * IntegerCallbackAdapter. The adapter's third argument is 1, 4, 6 or 8 depending on type.
     */
    override fun setLaunchListener(packageName: String, launchListener: LaunchListener) {
        when (type) {
            0 -> {
                this.launchPackage = packageName
                val listener = IntegerCallbackAdapter(launchListener, this, 1)
                val m = delegate as VirtualDisplayManager
                // With surfaceDirty set the listener fires now, with -1 if there is no display;
                // otherwise it waits in pendingCallback for the manager.
                if (m.surfaceDirty) {
                    val id = m.virtualDisplay?.display?.displayId ?: -1
                    listener.invoke(id)
                } else {
                    m.pendingCallback = listener
                }
            }
            1 -> {
                this.launchPackage = packageName
                val listener = IntegerCallbackAdapter(launchListener, this, 4)
                val m = delegate as app.display2.VirtualDisplayManager
                // Type 1 checks invalidated and parks the listener in focusCallback instead.
                if (m.invalidated) {
                    val id = m.virtualDisplay?.display?.displayId ?: -1
                    listener.invoke(id)
                } else {
                    m.focusCallback = listener
                }
            }
            2 -> {
                this.launchPackage = packageName
                val listener = IntegerCallbackAdapter(launchListener, this, 6)
                val m = delegate as app.garvemex.system.VirtualDisplayManager
                // A set resizeNeeded fires the listener now, with -1 if there is no display.
                if (m.resizeNeeded) {
                    val id = m.display?.display?.displayId ?: -1
                    listener.invoke(id)
                }
                // Unlike the other types, the listener is stored in primaryCallback even when it
                // has just been invoked, so the manager holds it in both cases.
                m.primaryCallback = listener
            }
            else -> {
                this.launchPackage = packageName
                val listener = IntegerCallbackAdapter(launchListener, this, 8)
                val m = delegate as app.display3.VirtualDisplayManager
                // Type 3 checks surfaceReleased and parks the listener in frameCallback instead.
                if (m.surfaceReleased) {
                    val id = m.virtualDisplay?.display?.displayId ?: -1
                    listener.invoke(id)
                } else {
                    m.frameCallback = listener
                }
            }
        }
    }

    override fun injectMotionEvent(event: MotionEvent) {
        when (type) {
            0 -> (delegate as VirtualDisplayManager).injectMotionEvent(event)
            1 -> (delegate as app.display2.VirtualDisplayManager).injectMotionEvent(event)
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).injectMotionEvent(event)
            else -> (delegate as app.display3.VirtualDisplayManager).injectMotionEvent(event)
        }
    }

    /**
     * The key-tap method is injectKeyTap, sendKeyPress or injectKeyEvents depending on the
     * manager.
     */
    override fun injectKeyTap() {
        when (type) {
            0 -> (delegate as VirtualDisplayManager).injectKeyTap()
            1 -> (delegate as app.display2.VirtualDisplayManager).sendKeyPress()
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).injectKeyEvents()
            else -> (delegate as app.display3.VirtualDisplayManager).injectKeyEvents()
        }
    }

    /**
     * Maps to scheduleResize, scheduleInit, scheduleUpdate or scheduleRefresh depending on the
     * manager.
     */
    override fun refresh() {
        when (type) {
            0 -> (delegate as VirtualDisplayManager).scheduleResize()
            1 -> (delegate as app.display2.VirtualDisplayManager).scheduleInit()
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).scheduleUpdate()
            else -> (delegate as app.display3.VirtualDisplayManager).scheduleRefresh()
        }
    }

    override fun show() {
        when (type) {
            0 -> (delegate as VirtualDisplayManager).attachSurface()
            1 -> (delegate as app.display2.VirtualDisplayManager).resume()
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).resumeDisplay()
            else -> (delegate as app.display3.VirtualDisplayManager).attachSurface()
        }
    }

    /**
     * The type 2 manager names its teardown releaseDisplay; the others use release.
     */
    override fun release() {
        when (type) {
            0 -> (delegate as VirtualDisplayManager).release()
            1 -> (delegate as app.display2.VirtualDisplayManager).release()
            2 -> (delegate as app.garvemex.system.VirtualDisplayManager).releaseDisplay()
            else -> (delegate as app.display3.VirtualDisplayManager).release()
        }
    }

    // A change of at most one pixel per side with the same density keeps the current surface.
    override fun configure(
        requestedWidth: Double,
        requestedHeight: Double,
        density: Double,
        withPadding: Boolean,
        callback: Callback
    ) {
        // All four branches follow the same rule. They differ only in whether the manager keeps
        // its size in width and height or in screenWidthDp and screenHeightDp.
        when (type) {
            0 -> {
                val m = delegate as VirtualDisplayManager
                // Both the current and the requested sizes are rounded up before comparing. For
                // example, a current 100.2 becomes 101 and a requested 101.9 becomes 102: the
                // difference is 1, so with equal density the surface is kept.
                val w = ceil(m.width).toInt()
                val h = ceil(m.height).toInt()
                val rw = ceil(requestedWidth).toInt()
                val rh = ceil(requestedHeight).toInt()
                // Density is compared as an exact Double, so any change in it takes the update
                // path even when the sizes are identical.
                if (abs(w - rw) > 1 || abs(h - rh) > 1 || m.densityCorrectionMultiplier != density) {
                    m.width = requestedWidth
                    m.height = requestedHeight
                    m.densityCorrectionMultiplier = density
                    m.shouldApplyPadding = withPadding
                    // callback must be an IntegerCallbackAdapter or this cast throws
                    // ClassCastException; the manager keeps it as textureEntryCallback.
                    m.textureEntryCallback = callback as IntegerCallbackAdapter
                    // onReady runs only when shouldStartMirroring is set; otherwise only the new
                    // values are stored.
                    if (m.shouldStartMirroring) m.onReady()
                } else {
                    // If the size is kept, the callback gets the current surface producer's
                    // texture id at once, or -1 when surfaceAtomicRef is null.
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    (callback as IntegerCallbackAdapter).invoke(id)
                }
            }
            1 -> {
                val m = delegate as app.display2.VirtualDisplayManager
                // The type 1 and type 2 managers keep their size in screenWidthDp and
                // screenHeightDp; the tolerance and density checks are the same as for type 0.
                val w = ceil(m.screenWidthDp).toInt()
                val h = ceil(m.screenHeightDp).toInt()
                val rw = ceil(requestedWidth).toInt()
                val rh = ceil(requestedHeight).toInt()
                if (abs(w - rw) > 1 || abs(h - rh) > 1 || m.densityCorrectionMultiplier != density) {
                    m.screenWidthDp = requestedWidth
                    m.screenHeightDp = requestedHeight
                    m.densityCorrectionMultiplier = density
                    m.shouldApplyPadding = withPadding
                    m.textureEntryCallback = callback as IntegerCallbackAdapter
                    if (m.shouldStartMirroring) m.onReady()
                } else {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    (callback as IntegerCallbackAdapter).invoke(id)
                }
            }
            2 -> {
                val m = delegate as app.garvemex.system.VirtualDisplayManager
                val w = ceil(m.screenWidthDp).toInt()
                val h = ceil(m.screenHeightDp).toInt()
                val rw = ceil(requestedWidth).toInt()
                val rh = ceil(requestedHeight).toInt()
                if (abs(w - rw) > 1 || abs(h - rh) > 1 || m.densityCorrectionMultiplier != density) {
                    m.screenWidthDp = requestedWidth
                    m.screenHeightDp = requestedHeight
                    m.densityCorrectionMultiplier = density
                    m.shouldApplyPadding = withPadding
                    m.textureEntryCallback = callback as IntegerCallbackAdapter
                    if (m.shouldStartMirroring) m.onReady()
                } else {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    (callback as IntegerCallbackAdapter).invoke(id)
                }
            }
            else -> {
                val m = delegate as app.display3.VirtualDisplayManager
                val w = ceil(m.width).toInt()
                val h = ceil(m.height).toInt()
                val rw = ceil(requestedWidth).toInt()
                val rh = ceil(requestedHeight).toInt()
                // For example, a current width of 200 and a requested 202.5 round to 200 and 203,
                // a difference of 3, so the new width, height, density and callback are stored.
                if (abs(w - rw) > 1 || abs(h - rh) > 1 || m.densityCorrectionMultiplier != density) {
                    m.width = requestedWidth
                    m.height = requestedHeight
                    m.densityCorrectionMultiplier = density
                    m.shouldApplyPadding = withPadding
                    m.textureEntryCallback = callback as IntegerCallbackAdapter
                    if (m.shouldStartMirroring) m.onReady()
                } else {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    (callback as IntegerCallbackAdapter).invoke(id)
                }
            }
        }
    }

    /**
     * Reports the texture id of the surface producer, not the display id. It uses the same
     * ready-now or store-for-later split as setLaunchListener, with -1 when no surface exists.
     */
    override fun attachTexture(callback: DisplayAttachCallback) {
        when (type) {
            0 -> {
                // The adapter's third argument here is 0, 3, 5 or 7 depending on type, none of
                // which is a value setLaunchListener uses.
                val listener = IntegerCallbackAdapter(callback, this, 0)
                val m = delegate as VirtualDisplayManager
                if (m.surfaceDirty) {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    listener.invoke(id)
                } else {
                    m.textureReadyCallback = listener
                }
            }
            1 -> {
                val listener = IntegerCallbackAdapter(callback, this, 3)
                val m = delegate as app.display2.VirtualDisplayManager
                if (m.invalidated) {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    listener.invoke(id)
                } else {
                    // The type 1 manager names this slot textureAvailableCallback; the others use
                    // textureReadyCallback.
                    m.textureAvailableCallback = listener
                }
            }
            2 -> {
                val listener = IntegerCallbackAdapter(callback, this, 5)
                val m = delegate as app.garvemex.system.VirtualDisplayManager
                // Unlike setLaunchListener for type 2, the listener here is stored only when
                // resizeNeeded is false.
                if (m.resizeNeeded) {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    listener.invoke(id)
                } else {
                    m.textureReadyCallback = listener
                }
            }
            else -> {
                val listener = IntegerCallbackAdapter(callback, this, 7)
                val m = delegate as app.display3.VirtualDisplayManager
                if (m.surfaceReleased) {
                    val surface = m.surfaceAtomicRef
                    val id = if (surface != null) (surface.producerHolder.surfaceProducer as TextureRegistry.SurfaceProducer).id().toInt() else -1
                    listener.invoke(id)
                } else {
                    m.textureReadyCallback = listener
                }
            }
        }
    }
}
