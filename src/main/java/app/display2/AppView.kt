/*
 * Hosts another app's content inside this SurfaceView: it creates a virtual display and moves that
 * display's content under a container layer attached to the view's own surface. Position and size
 * are kept as doubles. configure and setOffset store them, updateLayoutParams turns them into
 * FrameLayout size and margins, and updateWindowLocation sends the same offset to the window
 * session and the input method manager once a display exists. Until createDisplay has run, input
 * injection, show and hide do nothing, and the launch listener and attach callback are only
 * stored. releaseResources undoes createDisplay and can be called repeatedly.
 */
package app.display2

import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceSession
import android.view.SurfaceView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import app.function.Callback
import app.function.LaunchListener
import app.garvemex.CallbackRunnable
import app.garvemex.IntegerCallback
import app.display.DisplayAttachCallback
import app.util.ErrorReporter
import app.appview.AppViewHost
import app.appview.DisplaySettings
import com.example.car_launcher.MainActivity
import kotlin.math.ceil
import kotlin.math.floor

class AppView(
    context: MainActivity,
    private val settings: DisplaySettings,
) : SurfaceView(context, null), AppViewHost {

    private val inputMethodManager =
        context.getSystemService(InputMethodManager::class.java)!!
    private val windowManager = WindowManagerGlobal.getWindowManagerService()!!
    private var virtualDisplay: VirtualDisplay? = null
    private var surfaceControl: SurfaceControl? = null
    private var launchListener: LaunchListener? = null
    private var useBorder: Boolean = false
    private var touchEnabled: Boolean = false
    var cropRect: Rect = Rect()
    /**
     * Holds the attach callback that attachTexture stores while no display exists. The companion
     * accessors read and clear it.
     */
    private var pendingAttachment: DisplayAttachCallback? = null
    /**
     * Content size and offset are in pixels. Wherever integers are needed, sizes are rounded up
     * and offsets rounded down, so a width of 100.2 becomes 101 and an offset of 10.7 becomes 10.
     */
    private var contentWidth: Double = 0.0
    private var contentHeight: Double = 0.0
    private var offsetX: Double = 0.0
    private var offsetY: Double = 0.0
    private var scalingFactor: Double = 1.0
    private val transaction: SurfaceControl.Transaction = SurfaceControl.Transaction()
    private var currentPackageName: String? = null
    private val surfaceCallback: SurfaceCallback = SurfaceCallback(this)
    private var title: String = ""

    /**
     * Exposes private state to code outside the class. getAppDensity returns the scaled density,
     * not the base one.
     */
    companion object {
        const val NO_FLAGS: Int = 0
        const val instanceCount: Int = 0

        @JvmStatic fun getVirtualDisplay(view: AppView) = view.virtualDisplay
        @JvmStatic fun getAppDensity(view: AppView) = view.getScaledDisplayDensity()
        @JvmStatic fun getAttachCallback(view: AppView) = view.pendingAttachment
        @JvmStatic fun clearAttachCallback(view: AppView) { view.pendingAttachment = null }
        @JvmStatic fun getLaunchListener(view: AppView) = view.launchListener
        @JvmStatic fun getTitle(view: AppView) = view.title
        @JvmStatic fun getTransaction(view: AppView) = view.transaction
        @JvmStatic fun getMirrorControl(view: AppView) = view.surfaceControl
    }

    /**
     * Runs while virtualDisplay is still null, so configure's updateWindowLocation does nothing
     * here. scalingFactor already equals settings.scalingFactor, so configure leaves useBorder
     * false.
     */
    init {
        holder.addCallback(surfaceCallback)
        scalingFactor = settings.scalingFactor
        configure(
            settings.width,
            settings.height,
            settings.scalingFactor,
            useBorder,
            IntegerCallback(1),
        )
    }

    private fun getBaseDisplayDensity(): Int =
        context.resources.displayMetrics.densityDpi

    private fun getReady(): Boolean =
        virtualDisplay != null && isAttachedToWindow

    /**
     * Multiplies the device density by scalingFactor and rounds down. For example, 420 dpi at 0.75
     * gives 315.
     */
    private fun getScaledDisplayDensity(): Int {
        val base = getBaseDisplayDensity().toDouble()
        return floor(base * scalingFactor).toInt()
    }

    /**
     * Copies the view's current transform and appends a translation by the stored offset. The
     * result is the matrix passed to the input method manager.
     */
    private fun getScreenToTaskMatrix(): Matrix {
        return Matrix().apply {
            set(matrix)
            postTranslate(offsetX.toFloat(), offsetY.toFloat())
        }
    }

    override fun setOffset(
        offsetX: Double,
        offsetY: Double,
    ) {
        this.offsetX = offsetX
        this.offsetY = offsetY
        updateWindowLocation()
        updateLayoutParams()
    }

    /**
     * Turns the display off, if one exists, before changing the view's visibility.
     */
    override fun hide() {
        virtualDisplay?.setDisplayState(false)
        setVisibility(8)
    }

    /**
     * The listener is kept in every case. It is invoked immediately, with the view id, display id
     * and title, only when the display already exists.
     */
    override fun setLaunchListener(
        title: String,
        listener: LaunchListener,
    ) {
        launchListener = listener
        this.title = title
        if (virtualDisplay != null) {
            listener.invoke(getViewId(), getDisplayId(), title)
        }
    }

    /**
     * Retargets the event to the virtual display so the window manager delivers it there. Does
     * nothing before createDisplay.
     */
    override fun injectMotionEvent(event: MotionEvent) {
        val vd = virtualDisplay ?: return
        val displayId = vd.display.displayId
        event.setDisplayId(displayId)
        windowManager.injectInputAfterTransactionsApplied(event, 0)
    }

    /**
     * Sends a down event and then an up event to the same display to form one tap. Does nothing
     * without a display.
     */
    override fun injectKeyTap() {
        val vd = virtualDisplay ?: return
        val displayId = vd.display.displayId
        val down = KeyEventFactory.createKeyEvent(0, displayId)
        windowManager.injectInputAfterTransactionsApplied(down, 0)
        val up = KeyEventFactory.createKeyEvent(1, displayId)
        windowManager.injectInputAfterTransactionsApplied(up, 0)
    }

    protected fun finalize() {
        releaseResources()
    }

    /**
     * Turns the display on before the view becomes visible, then reapplies the layout params and
     * window location from the stored fields.
     */
    override fun show() {
        virtualDisplay?.setDisplayState(true)
        setVisibility(0)
        updateLayoutParams()
        updateWindowLocation()
    }

    override fun getCurrentPackageName(): String? = currentPackageName

    override fun setCurrentPackageName(packageName: String?) {
        currentPackageName = packageName
    }

    /**
     * Returns -1 while no display exists.
     */
    override fun getDisplayId(): Int {
        return virtualDisplay?.display?.displayId ?: -1
    }

    /**
     * Uses the same rounding as updateLayoutParams but omits the border pixel. An offset of 10.7
     * and a width of 100.2 give left 10 and right 111.
     */
    fun getPhysicalRect(): Rect {
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val width = ceil(contentWidth).toInt()
        val height = ceil(contentHeight).toInt()
        return Rect(left, top, left + width, top + height)
    }

    fun getScalingFactor(): Double = scalingFactor

    fun getTextureId(): Int = -1

    fun getTouchEnabled(): Boolean = touchEnabled

    fun setTouchEnabled(touchEnabled: Boolean) {
        this.touchEnabled = touchEnabled
    }

    override fun getTouchOffsetX(): Float = offsetX.toFloat()

    override fun getTouchOffsetY(): Float = offsetY.toFloat()

    override fun getViewId(): Int = settings.viewId

    /**
     * Stores the new content size, reapplies location and layout, then posts a CallbackRunnable
     * for the callback on the main thread after 128 ms. useBorder changes only together with a new
     * scaling value.
     */
    override fun configure(
        width: Double,
        height: Double,
        scaling: Double,
        useBorder: Boolean,
        callback: Callback,
    ) {
        contentWidth = width
        contentHeight = height
        updateWindowLocation()
        if (scalingFactor != scaling) {
            this.useBorder = useBorder
            this.scalingFactor = scaling
        }
        updateLayoutParams()
        context.mainThreadHandler.postDelayed(CallbackRunnable(8, callback, this), 128L)
    }

    /**
     * Calls back immediately when the display exists. Otherwise it keeps only the latest callback,
     * replacing any earlier one.
     */
    override fun attachTexture(attachCallback: DisplayAttachCallback) {
        if (virtualDisplay != null) {
            val viewId = getViewId()
            val textureId = getTextureId()
            attachCallback.invoke(viewId, textureId, this)
        } else {
            pendingAttachment = attachCallback
        }
    }

    override fun release() {
        releaseResources()
    }

    fun setViewId(viewId: Int) {
    }

    /**
     * Sends a null matrix for the display. releaseResources calls this before clearing
     * virtualDisplay, because this method returns early once that field is null.
     */
    fun reportActivityView() {
        val vd = virtualDisplay ?: return
        val displayId = vd.display.displayId
        inputMethodManager.reportActivityView(displayId, null)
    }

    /**
     * Sizes the display from the view's laid-out width and height, not from contentWidth and
     * contentHeight, and uses the scaled density. A second call throws. If creation fails, the
     * field stays null and no layer is built.
     */
    fun createDisplay(session: SurfaceSession) {
        if (virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }
        val w = getWidth()
        val h = getHeight()
        val densityDpi = getScaledDisplayDensity()
        val displayManager: DisplayManager = context.getSystemService(DisplayManager::class.java)!!
        val name = "AppViewVirtualDisplay@${System.identityHashCode(this)}"
        val vd = displayManager.createVirtualDisplay(name, w, h, densityDpi, null, 265)
        virtualDisplay = vd
        if (vd == null) {
            Log.e("AppView", "Failed to initialize AppView")
            return
        }
        val displayId = vd.display.displayId
        // This container layer, parented to the SurfaceView's surface, receives the display's
        // content.
        surfaceControl = SurfaceControl.Builder(session)
            .setContainerLayer()
            .setParent(getSurfaceControl())
            .setName("AppViewVirtualDisplay")
            .build()
        // A RemoteException is reported but not rethrown, and the layer is still shown afterwards.
        try {
            WindowManagerGlobal.getWindowSession().reparentDisplayContent(
                getWindow(),
                surfaceControl,
                displayId,
            )
            windowManager.dontOverrideDisplayInfo(displayId)
        } catch (e: RemoteException) {
            ErrorReporter.report(e)
        }
        transaction.show(surfaceControl).apply()
    }

    /**
     * The size is the content size rounded up, plus one pixel when useBorder is set. For example,
     * 100.2 x 50 with a border at offset (10.7, 5) gives 102 x 51 at margins (10, 5). Sizes larger
     * than the real screen only log a warning.
     */
    fun updateLayoutParams() {
        val extra = if (useBorder) 1 else 0
        val width = ceil(contentWidth).toInt() + extra
        val height = ceil(contentHeight).toInt() + extra
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val wm: WindowManager = context.getSystemService(WindowManager::class.java)!!
        val screenSize = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(screenSize)
        if (height > screenSize.heightPixels || width > screenSize.widthPixels) {
            Log.w(
                "AppView",
                "Creating a virtual display of size: [$width, $height] may result in problems(https://github.com/flutter/flutter/issues/2897)." +
                    "It is larger than the device screen size: [${screenSize.widthPixels}, ${screenSize.heightPixels}].",
            )
        }
        invalidate()
        // Existing FrameLayout params are edited in place. Params of any other type are replaced
        // by new FrameLayout params.
        var lp = layoutParams
        if (lp !is FrameLayout.LayoutParams) {
            lp = FrameLayout.LayoutParams(width, height)
        }
        lp.width = width
        lp.height = height
        lp.leftMargin = left
        lp.topMargin = top
        setLayoutParams(lp)
    }

    /**
     * The surface callback is removed first, so no further surface events reach the view during
     * teardown. Each release step checks for null and clears its field, so a repeated call only
     * clears the listener and title.
     */
    fun releaseResources() {
        holder.removeCallback(surfaceCallback)
        surfaceControl?.let {
            // Reparenting to null detaches the layer from this view before it is released.
            transaction.reparent(it, null).apply()
            it.release()
            surfaceControl = null
        }
        virtualDisplay?.let {
            reportActivityView()
            it.release()
            virtualDisplay = null
        }
        launchListener = null
        title = ""
    }

    /**
     * Acts only once a display exists and the view is attached to a window. It sends the
     * screen-to-task matrix to the input method manager and moves the display content to the
     * offset rounded down. A RemoteException is reported, not rethrown.
     */
    fun updateWindowLocation() {
        if (getReady()) {
            try {
                val vd = virtualDisplay ?: return
                val displayId = vd.display.displayId
                inputMethodManager.reportActivityView(displayId, getScreenToTaskMatrix())
                WindowManagerGlobal.getWindowSession().updateDisplayContentLocation(
                    getWindow(),
                    floor(offsetX).toInt(),
                    floor(offsetY).toInt(),
                    displayId,
                )
            } catch (e: RemoteException) {
                ErrorReporter.report(e)
            }
        }
    }
}
