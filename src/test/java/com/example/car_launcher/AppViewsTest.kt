/*
 * Runs every test once per SDK release, 29 to 33. LauncherTest(release) picks that release's code
 * paths while the emulated platform stays at API 35. Where a release's path calls a hidden window
 * method API 35 lacks, stopsAt asserts the NoSuchMethodError naming that method instead of the
 * full flow. DeviceInput replaces InputManager's injection and records each event as a string, so
 * back presses and taps can be checked with their display ids.
 */
package com.example.car_launcher

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.view.Display
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import app.display.SurfaceProducerWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.util.ReflectionHelpers
import runner.DeviceActivityManager

/** Job 16: Flutter's app views on each release, as far as the emulated device (API 35) goes. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(shadows = [AppViewsTest.DeviceInput::class])
class AppViewsTest(private val release: Int) : LauncherTest(release) {
    /**
     * injected is a shared companion list, so it is emptied for each test instance before anything
     * can inject.
     */
    init {
        DeviceInput.injected.clear()
    }

    @Test
    fun theViewKindShowsItsApp() {
        launch("com.music")
        when (release) {
            // Only release 33 runs the whole view flow, with create and resize both expected to
            // answer -1 as the texture id.
            33 -> showsTheApp(textureId = -1, resizedTextureId = -1)
            // The view builds its display when it gets its surface, then moves the display's
            // content under itself through the window session, which API 35 lacks.
            29, 30 -> stopsAt("IWindowSession.reparentDisplayContent") { create() }
            else -> stopsAt("IWindowManager.dontOverrideDisplayInfo") { create() }
        }
    }

    @Test
    fun theTextureWrapperShowsItsApp() {
        // Written to the mainActivity file of device-protected storage, the one
        // BootManager.preferences opens, before launch; commit writes it synchronously so launch
        // sees it.
        RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
            .getSharedPreferences("mainActivity", 0).edit().putBoolean("newEngineEnabled", true).commit()
        launch("com.music", "com.maps")
        when (release) {
            31, 32, 33 -> {
                // Resizing is expected to answer a new texture id, 1, after the first, 0.
                showsTheApp(textureId = 0, resizedTextureId = 1)
                refreshesForEachAppAndReleasesReplacedSurfaces()
            }
            // display2's and garvemex.system's managers make their display, then ask the window
            // manager to keep its info, which API 35 lacks.
            else -> stopsAt("IWindowManager.dontOverrideDisplayInfo") { create() }
        }
    }

    @Test
    fun theTaskListenerIsRegisteredWhileStarted() {
        launch()
        // Both the listener list and the field are private, so ReflectionHelpers reads them; the
        // same listener object must leave on stop and return on start.
        val listeners = ReflectionHelpers.getStaticField<List<Any>>(DeviceActivityManager::class.java, "listeners")
        val listener = ReflectionHelpers.getField<Any>(activity.vdViews.launcher, "taskListener")
        assertTrue(listener in listeners)
        controller.stop()
        assertFalse(listener in listeners)
        controller.start()
        assertTrue(listener in listeners)
    }

    @Test
    fun launchesThatCannotStart() {
        launch("com.music")
        // A whitespace-only name is error 2, as it is in AppControlTest.
        assertEquals("2", call("launchAppInView", mapOf("viewId" to 1, "packageName" to " ")).error)
        // An unknown view starts nothing.
        assertEquals(null, call("launchAppInView", mapOf("viewId" to 7, "packageName" to "com.music")).error)
        // launchApp's path, on a display that does not exist.
        val e = assertThrows(RuntimeException::class.java) {
            activity.vdViews.launcher.sendDisplayMessage(-1, "com.music")
        }
        assertTrue(e.message!!, "start app on invalid display" in e.message!!)
        // settle lets the posted work run: no root task may exist, and the last AppState event
        // must be the failed app start.
        settle()
        assertTrue(DeviceActivityManager.rootTasks.isEmpty())
        assertEquals(appStart(false), events("AppState").last())
    }

    /**
     * View 1 of kind app at 300 by 200, on the PlatformViews channel.
     */
    private fun create() =
        call("create", mapOf("id" to 1, "viewType" to "app", "width" to 300.0, "height" to 200.0), "PlatformViews")

    private fun showsTheApp(textureId: Int, resizedTextureId: Int) {
        assertEquals(textureId, create().value)
        // The display id is captured now, so later checks, including the one after dispose,
        // compare against it.
        val display = activity.vdViews.viewsById[1]!!.displayId
        call("launchAppInView", mapOf("viewId" to 1, "packageName" to "com.music"))
        advance(300) // the view's refresh for its new app
        // single() also asserts that exactly one root task exists.
        assertEquals(display, DeviceActivityManager.rootTasks.single().displayId)
        // Two AppState events in order: the generic app-start message with success, then the
        // view's own event for view 1.
        assertEquals(
            listOf(appStart(true), mapOf("viewId" to 1, "packageName" to "com.music", "appStarted" to true, "crashed" to false)),
            events("AppState"),
        )
        val displays = activity.getSystemService(DisplayManager::class.java)!!
        call("virtualDisplayOff", mapOf("viewId" to 1))
        // Off and on are checked on the real display state through DisplayManager.
        assertEquals(Display.STATE_OFF, displays.getDisplay(display).state)
        call("virtualDisplayOn", mapOf("viewId" to 1))
        assertEquals(Display.STATE_ON, displays.getDisplay(display).state)
        call("performBackPress", mapOf("viewId" to 1))
        // performBackPress must inject a down and an up of KEYCODE_BACK, 4, both aimed at the
        // view's display.
        assertEquals(listOf("key 4 down @$display", "key 4 up @$display"), DeviceInput.injected)
        val resized = Reply()
        // resize goes through dartExecutor as if Flutter sent it, and advance(300) lets the view
        // finish before Reply is read.
        activity.flutterEngine.dartExecutor.invokeMethod(
            "com.example.car_launcher/PlatformViews", "resize", mapOf("id" to 1, "width" to 400.0, "height" to 200.0), resized,
        )
        advance(300)
        assertEquals(mapOf("width" to 400.0, "height" to 200.0, "textureId" to resizedTextureId), resized.value)
        if (release < 33) {
            // display3's manager injects touches through IWindowManager, which API 35 lacks.
            stopsAt("IWindowManager.injectInputAfterTransactionsApplied") { touch() }
        } else {
            touch()
            // The emulated MotionEvent keeps no display id (a native field), so only the tap is seen.
            assertEquals("touch 0 at 10.0,20.0", DeviceInput.injected.last())
        }
        call("dispose", mapOf("id" to 1), "PlatformViews")
        // dispose must release the virtual display and leave both lookup maps empty.
        assertNull(displays.getDisplay(display))
        assertTrue(activity.vdViews.viewsById.isEmpty() && activity.vdViews.launcher.viewsByDisplayId.isEmpty())
    }

    /**
     * Checks the texture path twice over. Every launch after virtualDisplayOff must give the
     * display a surface again, and a replaced surface must lose its producer.
     */
    private fun refreshesForEachAppAndReleasesReplacedSurfaces() {
        create()
        // delegate and virtualDisplay are private, read with ReflectionHelpers; release 33 names
        // its surface field currentSurface, the others surface.
        val manager = ReflectionHelpers.getField<Any>(activity.vdViews.viewsById[1], "delegate")
        val display = ReflectionHelpers.getField<VirtualDisplay>(manager, "virtualDisplay")
        for (app in listOf("com.music", "com.maps")) {
            call("virtualDisplayOff", mapOf("viewId" to 1))
            call("launchAppInView", mapOf("viewId" to 1, "packageName" to app))
            advance(300) // the view's refresh for its new app gives the display its surface again
            assertNotNull(display.surface)
        }
        val first = ReflectionHelpers.getField<SurfaceProducerWrapper>(manager, if (release == 33) "currentSurface" else "surface")
        // Two resizes in a row, each replacing the surface.
        for (width in listOf(400.0, 500.0)) {
            activity.flutterEngine.dartExecutor.invokeMethod(
                "com.example.car_launcher/PlatformViews", "resize", mapOf("id" to 1, "width" to width, "height" to 200.0), Reply(),
            )
        }
        advance(300)
        // The first surface's producer must be null after both replacements, the sign that it was
        // released.
        assertNull(first.producerHolder.producer)
    }

    /** A tap as Flutter's platform-views channel sends it: the 16-element list. */
    private fun touch() = call(
        "touch",
        listOf(1, 0, 0, 0, 1, listOf(listOf(0, 1)), listOf(listOf(0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 10.0, 20.0)),
            0, 0, 1.0, 1.0, 0, 0, 4098, 0, 0),
        "PlatformViews",
    )

    /**
     * Passes only when block throws NoSuchMethodError naming android.view.<method>(, so a
     * different missing method fails the test.
     */
    private fun stopsAt(method: String, block: () -> Unit) {
        val e = assertThrows(NoSuchMethodError::class.java) { block() }
        assertTrue(e.message!!, "android.view.$method(" in e.message!!)
    }

    /**
     * The app-start message for com.music; success false is what a failed launch leaves as the
     * last AppState event.
     */
    private fun appStart(success: Boolean) =
        mapOf("name" to "--car/app-start", "arguments" to mapOf("pkgName" to "com.music", "success" to success))

    /** The device's input manager, which keeps what is injected where. */
    @Implements(InputManager::class)
    class DeviceInput : ShadowInputManager() {
        @Implementation
        override fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
            // Key events record code, down or up, and display id; motion events record action and
            // coordinates.
            injected += when (event) {
                is KeyEvent -> "key ${event.keyCode} ${if (event.action == 0) "down" else "up"} @${event.displayId}"
                is MotionEvent -> "touch ${event.action} at ${event.x},${event.y}"
                else -> "$event"
            }
            // Returns true without calling the real injection, so events are only recorded.
            return true
        }

        companion object {
            /**
             * Static so the record outlives each shadow instance; the test's init clears it.
             */
            val injected = ArrayList<String>()
        }
    }

    companion object {
        /**
         * Each release becomes the single constructor argument, and the test name shows it as
         * release N.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "release {0}")
        fun releases() = listOf(29, 30, 31, 32, 33).map { arrayOf<Any>(it) }
    }
}
