/*
 * Hosts the car launcher's Flutter UI and bridges it to Android: Dart commands arrive on the
 * MainActivity method channel and are dispatched by name in onMethodCall, platform-view commands
 * arrive on a second channel and go to a VirtualDisplayController, and event channels push home
 * presses, lifecycle codes, media, boot and app-state events back to Dart. All channel objects are
 * built in configureFlutterEngine, which runs inside super.onCreate. onStart registers package,
 * installer, connectivity and hotspot listeners and onStop removes each of them again, while
 * onDestroy unregisters the two receivers registered during engine setup. A window controller and
 * a home-role handler are picked by SDK level when the activity is constructed.
 */
package com.example.car_launcher

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.WindowManager
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import app.descriptor.ActivityHolder
import app.display2.HomeRoleHolder
import api30.HomeRoleRequest
import app.garvemex.system.WindowCallbacks
import app.display3.HomeRoleManager
import app.display3.WindowStateCallbacks
import app.garvemex.HomeRoleHelper
import app.garvemex.WindowStateListener
import app.garvemex.SystemController
import bridge.HotspotChannels
import io.flutter.plugin.common.MethodCall
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch
import channelargs.call
import connectivity.ConnectivityChannel
import crash.CrashNotifier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.installer.MainActivityMethodRef
import app.installer.MediaEventStreamHandler
import app.installer.MediaSessionTracker
import app.installer.ListenerRegistration
import app.installer.ValueHandler
import app.display.VirtualDisplayViewCreationRequest
import app.plugin.toBytes
import app.support.SurfaceHolderCallback
import app.garvemex.AppStartAction
import app.garvemex.IntegerCallbackAdapter
import app.display.OffsetPair
import java.nio.ByteBuffer
import app.installer.ActivityResultReceiver
import app.installer.AppInfoReply
import app.installer.AppManager
import app.installer.FetchAppListCoroutine
import app.installer.FetchAppMapCoroutine
import app.installer.InstalledAppsReply
import app.installer.ErrorCode
import app.installer.SystemEventReceiver
import legacy.MainActivityCallbacks
import platform.HomeRoleGate
import platform.WindowListener
import tasks.ActivityTask
import app.display.VirtualDisplayController

/**
 * The activity is both the Flutter host and the handler of the main method channel, so every Dart
 * call on that channel lands in onMethodCall below.
 */
@SuppressLint("MissingPermission")
class MainActivity: FlutterActivity(), MethodChannel.MethodCallHandler {

    /**
     * Wraps the report in a CrashNotifier posted to the main-thread handler, so the notifier runs
     * on the main thread whatever thread the window controller reports the crash from.
     */
    private fun onCrash(packageName: String, displayId: Int) {
        mainThreadHandler.post(CrashNotifier(this, packageName, displayId))
    }

    companion object {
        const val showRewardedAd = 0

        /** How [MainActivityMethodRef] reaches the private onCrash. */
        @JvmStatic
        fun postToMainThread(activity: MainActivity, packageName: String, displayId: Int) = activity.onCrash(packageName, displayId)
    }

    /** The ::onCrash reference that each window controller reports crashes to. */
    private fun crashReference(variant: Int) = MainActivityMethodRef(
        2, this, MainActivity::class.java, "onCrash", "onCrash(Ljava/lang/String;I)V", 0, variant
    )
    /**
     * Chosen once, while the activity is constructed, with one class per API level from Q (29) to
     * TIRAMISU (33); S and S_V2 share a class but get different variant numbers. Any other SDK
     * level throws here, so the activity cannot even be created there. The lifecycle methods below
     * forward each window event to this object.
     */
    val windowController: WindowListener = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> MainActivityCallbacks(this, crashReference(0))
        Build.VERSION_CODES.R -> WindowCallbacks(this, crashReference(1))
        Build.VERSION_CODES.S -> WindowStateCallbacks(this, crashReference(2))
        Build.VERSION_CODES.S_V2 -> WindowStateCallbacks(this, crashReference(3))
        Build.VERSION_CODES.TIRAMISU -> WindowStateListener(this, crashReference(4))
        else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
    }
    /**
     * Picked by the same SDK switch as windowController and throws on the same unsupported levels;
     * setIsDefault and getIsDefault are its only users in this class.
     */
    val defaultLauncherHandler: HomeRoleGate = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> HomeRoleHolder(this)
        Build.VERSION_CODES.R -> HomeRoleRequest(this)
        Build.VERSION_CODES.S -> HomeRoleManager(this)
        Build.VERSION_CODES.S_V2 -> HomeRoleManager(this)
        Build.VERSION_CODES.TIRAMISU -> HomeRoleHelper(this)
        else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
    }
    /**
     * The lateinit fields are assigned in configureFlutterEngine; reading one before that, for
     * example from a callback that arrives before super.onCreate finishes, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeManager: SystemEventReceiver
    lateinit var uiModeManager: UiModeManager
    lateinit var shareLogs: ActivityResultReceiver
    /**
     * Built eagerly but only wired to Dart in configureFlutterEngine; its hotspot is started in
     * onStart and stopped in onStop.
     */
    val hotspotManager = HotspotChannels(14)
    /**
     * Its sink receives null each time onNewIntent sees a HOME-category intent; while no Dart
     * listener is attached the sink is null and the press is dropped.
     */
    lateinit var homeButton: MediaEventStreamHandler

    /**
     * Receives lifecycle codes: 0 from onStart, 1 from onStop, 2 from onResume and 3 from onPause;
     * events are dropped while no Dart listener is attached.
     */
    lateinit var activityObserver: MediaEventStreamHandler
    lateinit var connManager: ConnectivityChannel
    val bootManager: BootManager = BootManager()
    lateinit var appManager: AppManager
    /**
     * Keyed by the Dart-chosen session id. mediaStart adds or reuses an entry and mediaStop stops
     * and removes it, while commands for an id not in the map do nothing and still reply success.
     */
    val mediaSessions: HashMap<Int, MediaSessionTracker> = HashMap()
    /**
     * Shared with the ConnectivityChannel created in configureFlutterEngine.
     */
    val appHelper: ActivityHolder = ActivityHolder()
    lateinit var mediaSessionEvents: app.installer.MediaEventStreams
    lateinit var vdViews: VirtualDisplayController

    /**
     * Forwards every activity result to shareLogs so the Dart call saved by the shareLogs branch
     * can be answered when the chooser started there returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        shareLogs.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs inside super.onCreate, once the engine exists: every part is made and joined here.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first so the engine's registered plugins are attached before this activity
        // adds its own channels.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Calls on this channel go to onMethodCall of this activity.
        MethodChannel(messenger, "com.example.car_launcher/MainActivity").setMethodCallHandler(this)
        timeManager = SystemEventReceiver(this, messenger)
        // This registration and the one for shareLogs are undone in onDestroy; registering them
        // anywhere else must keep that pairing.
        registerReceiver(timeManager, IntentFilter(Intent.ACTION_TIME_CHANGED))
        // The !! throws during engine setup if the UI mode service is unavailable.
        uiModeManager = getSystemService(UiModeManager::class.java)!!
        shareLogs = ActivityResultReceiver(this)
        // The chooser's broadcast names the class, so the manifest's instance receives it; this
        // one is registered to be unregistered in onDestroy.
        registerReceiver(shareLogs, IntentFilter())
        homeButton = MediaEventStreamHandler(3)
        activityObserver = MediaEventStreamHandler(3)
        EventChannel(messenger, "com.example.car_launcher/HomeButton").setStreamHandler(homeButton)
        EventChannel(messenger, "com.example.car_launcher/ActivityObserver").setStreamHandler(activityObserver)
        hotspotManager.attach(this, messenger)
        connManager = ConnectivityChannel(this, messenger, appHelper)
        appManager = AppManager(this, messenger)
        // The three handlers are grouped so each MediaSessionTracker created in mediaStart can
        // emit on the metadata, playback and session channels registered next.
        mediaSessionEvents = app.installer.MediaEventStreams(
            MediaEventStreamHandler(0), MediaEventStreamHandler(1), MediaEventStreamHandler(2)
        )
        EventChannel(messenger, "com.example.car_launcher/MediaMetadata").setStreamHandler(mediaSessionEvents.metadata)
        EventChannel(messenger, "com.example.car_launcher/MediaPlayback").setStreamHandler(mediaSessionEvents.playback)
        EventChannel(messenger, "com.example.car_launcher/MediaSession").setStreamHandler(mediaSessionEvents.session)
        // Both boot channels share bootManager and differ only in the integer handed to
        // ListenerRegistration.
        EventChannel(messenger, "com.example.car_launcher/EarlyBoot").setStreamHandler(ListenerRegistration(bootManager, 0))
        EventChannel(messenger, "com.example.car_launcher/Boot").setStreamHandler(ListenerRegistration(bootManager, 1))
        // The flag lives in device-protected storage, so it can be read before the user unlocks
        // the device. It is read only here, so a value written by setNewEngineEnabled takes effect
        // the next time the engine is configured, for example after restart.
        val useHybridComposition = createDeviceProtectedStorageContext()
            .getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
            .getBoolean("newEngineEnabled", false)
        // The controller gets the engine renderer so it can back Dart platform views with
        // textures.
        vdViews = VirtualDisplayController(this, MediaEventStreamHandler(3), flutterEngine.renderer, useHybridComposition)
        EventChannel(messenger, "com.example.car_launcher/AppState").setStreamHandler(vdViews.appStateEvents)
        // Platform-view traffic has its own channel and goes to onPlatformViewCall instead of
        // onMethodCall.
        MethodChannel(messenger, "com.example.car_launcher/PlatformViews").setMethodCallHandler { call, result ->
            onPlatformViewCall(call, result)
        }
    }

    override fun onFlutterSurfaceViewCreated(flutterSurfaceView: FlutterSurfaceView) {
        // Hands vdViews the Flutter surface view once it exists, wrapped in a
        // SurfaceHolderCallback.
        vdViews.mSurfaceViewHolder = SurfaceHolderCallback(flutterSurfaceView)
    }

    /**
     * The platform views of the Dart side: create answers the texture id, resize the new size.
     */
    private fun onPlatformViewCall(call: MethodCall, result: Result) {
        // A missing required argument makes its !! throw a NullPointerException out of the handler
        // before any reply is sent. For create, direction defaults to 0, scale defaults to 1.0,
        // and params is null when Dart sends none; ValueHandler then owns the reply.
        when (call.method) {
            "create" -> vdViews.createView(
                VirtualDisplayViewCreationRequest(
                    call.argument<Int>("id")!!,
                    call.argument<String>("viewType")!!,
                    call.argument<Double>("width")!!,
                    call.argument<Double>("height")!!,
                    call.argument<Int>("direction") ?: 0,
                    call.argument<Double>("scale") ?: 1.0,
                    call.argument<ByteArray>("params")?.let { ByteBuffer.wrap(it) },
                ),
                ValueHandler(2, result),
            )
            "dispose" -> {
                // Replies success without checking whether a view with that id existed.
                vdViews.disposeView(call.argument<Int>("id")!!)
                result.success(null)
            }
            "resize" -> {
                // A null lookup for an unknown id falls to the elvis branch and answers BadParam.
                // Otherwise the reply is left to the IntegerCallbackAdapter, which also gets the
                // requested width and height.
                val width = call.argument<Double>("width")!!
                val height = call.argument<Double>("height")!!
                vdViews.viewsById[call.argument<Int>("id")!!]?.configure(
                    width, height, call.argument<Double>("scale") ?: 1.0, false,
                    IntegerCallbackAdapter(AppStartAction(2, result), OffsetPair(width, height), 2)
                ) ?: result.error(ErrorCode.BadParam.code, "bad param \"id\"", null)
            }
            "offset" -> {
                // Success is sent only when setOffset yields a non-null value, so an unknown id,
                // which makes the lookup null, answers BadParam instead.
                vdViews.viewsById[call.argument<Int>("id")!!]?.setOffset(
                    call.argument<Double>("left")!!, call.argument<Double>("top")!!
                )?.let { result.success(null) } ?: result.error(ErrorCode.BadParam.code, "bad param \"id\"", null)
            }
            "touch" -> {
                // The touch is a positional list of 16 values. Ints arrive as Int, and doubles are
                // narrowed to Float. Index 15 is read as Number before toLong because Flutter's
                // standard codec sends ints that fit 32 bits as Integer and larger ones as Long: 5
                // arrives as Int and 5000000000 as Long, and both end up as a Long.
                val args = call.arguments as List<*>
                vdViews.dispatchTouchEvent(
                    PlatformViewTouch(
                        args[0] as Int, args[1] as Number, args[2] as Number, args[3] as Int, args[4] as Int,
                        args[5], args[6], args[7] as Int, args[8] as Int, (args[9] as Double).toFloat(),
                        (args[10] as Double).toFloat(), args[11] as Int, args[12] as Int, args[13] as Int,
                        args[14] as Int, (args[15] as Number).toLong(),
                    )
                )
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * installSplashScreen must run before super.onCreate for the androidx splash screen to take
     * over the launch window.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()

        super.onCreate(savedInstanceState)
        // Called after super.onCreate, so the window exists and configureFlutterEngine has already
        // run.
        windowController.onWindowCreated(window)
        val wm = getSystemService(WindowManager::class.java)!!
        val metrics = DisplayMetrics()
        // Real metrics include system decoration areas, so the exclusion rectangle covers the
        // whole physical display, for example 0,0 to 1920,720 on a 1920×720 screen, asking the
        // system not to take edge swipes anywhere.
        wm.defaultDisplay.getRealMetrics(metrics)
        window.decorView.systemGestureExclusionRects = listOf(Rect(0, 0, metrics.widthPixels, metrics.heightPixels))
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these two calls rely on configureFlutterEngine having registered both.
        super.onDestroy()
        windowController.onWindowDestroyed(window)
        unregisterReceiver(shareLogs)
        unregisterReceiver(timeManager)
    }

    /**
     * Throughout, call.call is given the result, and when it returns null the branch returns at
     * once without replying itself.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setTime24" -> {
                val is24 = call.call<Boolean>(result, "is24") ?: return
                timeManager.is24HourFormat = is24
                result.success(null)
            }
            "getTime24" -> result.success(timeManager.is24HourFormat)
            "checkInstallerSessions" -> {
                val sessionMap = call.call<Map<String, Any>>(result, "sessions") ?: return
                appManager.forwardSession(sessionMap)
                result.success(null)
            }
            "launchApp" -> {
                val packageName = call.call<String>(result, "packageName") ?: return
                // trim makes a blank name such as "  " count as empty, so it is rejected with
                // PackageNameEmpty, as in killApp and launchAppInView.
                if (packageName.trim().isEmpty())
                    return result.error(
                        ErrorCode.PackageNameEmpty.code,
                        "packageName is empty",
                        null
                    )

                // Launching goes through vdViews, not through startActivity here.
                vdViews.dispatchDisplayMessage(packageName)
                result.success(null)
            }
            "killApp" -> {
                val packageName = call.call<String>(result, "packageName") ?: return
                if (packageName.trim().isEmpty())
                    return result.error(
                        ErrorCode.PackageNameEmpty.code,
                        "packageName is empty",
                        null
                    )

                val systemService = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // forceStopPackage is a system-level ActivityManager API; the reply is success
                // once the call returns without throwing.
                systemService.forceStopPackage(packageName)
                result.success(null)
            }
            "installApp" -> {
                val filepath = call.call<String>(result, "filepath") ?: return
                // The value returned by installApk is sent to Dart as the reply.
                result.success(appManager.installApk(filepath))
            }
            "deleteApp" -> {
                val packageName = call.call<String>(result, "packageName") ?: return
                // uninstall receives result and is left to reply itself.
                AppManager.uninstall(packageName, result)
            }
            "launchUrl" -> {
                val url = call.call<String>(result, "url") ?: return
                // Uri.parse does not validate the string; if no activity handles the URL,
                // startActivity throws before the success reply.
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))

                result.success(null)
            }
            "toggleSim" -> result.success(true) // feign success
            "mediaSendCommand" -> {
                val sessionId = call.call<Int>(result, "sessionId") ?: return

                val command = call.call<Int>(result, "command") ?: return

                // The cases play out like this: a known session with command 2 skips to next, a
                // known session with command 7 answers BadParam, and an unknown sessionId answers
                // success with no action whatever the command.
                val session = mediaSessions[sessionId]
                if (session != null) {
                    when (command) {
                        0 -> session.play()
                        1 -> session.pause()
                        2 -> session.skipToNext()
                        3 -> session.skipToPrevious()
                        4 -> {
                            // pos is read only for command 4 and widened to Long for seekTo.
                            val pos = call.call<Int>(result, "pos") ?: return
                            session.seekTo(pos.toLong())
                        }
                        else -> return result.error(
                            ErrorCode.BadParam.code, "bad param \"command\"", null
                        )
                    }
                }

                result.success(null)
            }
            "mediaSendCustomAction" -> {
                val sessionId = call.call<Int>(result, "sessionId") ?: return

                val customAction = call.call<String>(result, "customAction") ?: return
                mediaSessions[sessionId]?.sendCustomAction(customAction)
                result.success(null)
            }
            "mediaStart" -> {
                val sessionId = call.call<Int>(result, "sessionId") ?: return

                val packageName: String? = call.argument<String?>("packageName")
                // An existing tracker is reused and started again with the new packageName, which
                // is null when Dart omits it; the put below is a no-op for a reused tracker.
                val session = if (mediaSessions.containsKey(sessionId)) {
                    mediaSessions[sessionId]!!
                } else {
                    MediaSessionTracker(this, sessionId, mediaSessionEvents)
                }

                session.start(packageName)
                mediaSessions[sessionId] = session
                result.success(null)
            }
            "mediaStop" -> {
                val sessionId = call.call<Int>(result, "sessionId") ?: return
                // stop then remove; an unknown id makes both calls no-ops and still replies
                // success.
                mediaSessions[sessionId]?.stop()
                mediaSessions.remove(sessionId)

                result.success(null)
            }
            "startService" -> {
                val action = call.call<String>(result, "action") ?: return

                val packageName = call.call<String>(result, "packageName") ?: return

                val className = call.call<String>(result, "className") ?: return

                var didStart: Boolean
                // Only packages vdViews reports as supported are tried; any other package answers
                // false without an attempt.
                if (vdViews.isSupported(packageName)) {
                    val intent = Intent(action)
                    try {
                        intent.setClassName(packageName, className)
                        startService(intent)
                        didStart = true
                        // Recorded only after startService returned, so bootManager's
                        // checkAndStartTargetService in onStart can start the same intent again.
                        bootManager.setTargetService(this, intent)
                    } catch (e: Exception) {
                        // When the start throws, the call still counts as started if a running
                        // service has the same class name, matched by class name alone, without
                        // comparing packages.
                        val systemService = getSystemService(
                            Context.ACTIVITY_SERVICE
                        ) as ActivityManager
                        val services = systemService.getRunningServices(Integer.MAX_VALUE)
                        didStart = services.any { it.service.className == className }
                    }
                } else {
                    didStart = false
                }
                result.success(didStart)
            }
            "setIsDefault" -> {
                // Replies at once without waiting for the role request's outcome; Dart reads the
                // outcome through getIsDefault.
                defaultLauncherHandler.requestHomeRole()
                result.success(null)
            }
            "getIsDefault" -> result.success(defaultLauncherHandler.isHomeRoleHeld)
            "shareLogs" -> {
                // The result is handed to shareLogs first, and this branch sends no reply itself;
                // the answer comes from that receiver through onActivityResult or the chooser's
                // broadcast.
                shareLogs.setPendingResult(result)
                val logsPath = call.call<String?>(result, "logsPath") ?: return
                StrictMode.disableDeathOnFileUriExposure()
                val uri = Uri.fromFile(File(logsPath))
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "application/zip"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The
                // PendingIntent targets ActivityResultReceiver, so the chooser reports the picked
                // target to that class, and the request code here is the one onActivityResult
                // forwards to shareLogs.
                startActivityForResult(
                    Intent.createChooser(
                        intent,
                        null,
                        PendingIntent.getBroadcast(
                            this,
                            0,
                            Intent(this, ActivityResultReceiver::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        ).intentSender
                    ),
                    17062003
                )
            }
            "setNewEngineEnabled" -> {
                val enabled = call.call<Boolean>(result, "enabled") ?: return
                // Writes the flag read in configureFlutterEngine; apply writes asynchronously, and
                // the new value is used only after the engine is configured again.
                createDeviceProtectedStorageContext()
                    .getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putBoolean("newEngineEnabled", enabled)
                    ?.apply()
                result.success(null)
            }
            "isNewEngineEnabled" -> {
                // Reports the stored value, which can differ from the mode the running engine was
                // configured with.
                val isNewEngineEnabled = createDeviceProtectedStorageContext()
                    .getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                    ?.getBoolean("newEngineEnabled", false) ?: false
                result.success(isNewEngineEnabled)
            }
            "playButton" -> {
                val packageName = call.call<String>(result, "packageName") ?: return

                if (vdViews.isSupported(packageName)) {
                    // getActiveSessions with a null listener component needs media-control
                    // permission, otherwise it throws SecurityException. Only the first matching
                    // controller is told to play.
                    val controllers = getSystemService(
                        MediaSessionManager::class.java
                    )!!.getActiveSessions(null).filter {
                        it.packageName == packageName
                    }

                    @Suppress("CascadeIf")
                    if (controllers.isNotEmpty()) {
                        val controller = controllers.firstOrNull()
                        controller?.transportControls?.play()
                    } else
                        Unit

                    // After the direct play, a key-down and key-up pair for MEDIA_PLAY is
                    // broadcast, limited by setPackage to the target package. Both events share
                    // one timestamp and a repeat count of 0.
                    val now = SystemClock.uptimeMillis()
                    val intentKeyDown = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                    intentKeyDown.setPackage(packageName)
                    intentKeyDown.putExtra(Intent.EXTRA_KEY_EVENT,
                        KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0))
                    sendOrderedBroadcast(intentKeyDown, null)

                    val intentKeyUp = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                    intentKeyUp.setPackage(packageName)
                    intentKeyUp.putExtra(Intent.EXTRA_KEY_EVENT,
                        KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0))
                    sendOrderedBroadcast(intentKeyUp, null)
                }

                result.success(null)
            }
            "playButtonAlt" -> {
                val packageName = call.call<String>(result, "packageName") ?: return

                if (vdViews.isSupported(packageName)) {
                    // Unlike playButton, the key events go through AudioManager, which hands them
                    // to whichever media session the system picks, not necessarily the one for
                    // packageName.
                    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    val controllers = getSystemService(
                        MediaSessionManager::class.java
                    )!!.getActiveSessions(null).filter {
                        it.packageName == packageName
                    }

                    @Suppress("CascadeIf")
                    if (controllers.isNotEmpty()) {
                        val controller = controllers.firstOrNull()
                        controller?.transportControls?.play()
                    } else
                        Unit

                    val now = SystemClock.uptimeMillis()
                    val keyDown = KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                    audioManager.dispatchMediaKeyEvent(keyDown)

                    val keyUp = KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                    audioManager.dispatchMediaKeyEvent(keyUp)
                }

                result.success(null)
            }
            "restart" -> {
                // The ActivityTask runs one second later, so the immediate reply of 0 reaches Dart
                // before it runs.
                mainThreadHandler.postDelayed(ActivityTask(10, this), 1000L)
                result.success(0)
            }
            "setImpellerEnabled" -> {
                val enabled = call.call<Boolean>(result, "enabled") ?: return

                // This class only stores and reports the Impeller flag, in the same
                // device-protected preferences file as newEngineEnabled.
                createDeviceProtectedStorageContext()
                    .getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putBoolean("impellerEnabled", enabled)
                    ?.apply()
                result.success(null)
            }
            "isImpellerEnabled" -> {
                val isEnabled = createDeviceProtectedStorageContext()
                    .getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
                    ?.getBoolean("impellerEnabled", false) ?: false
                result.success(isEnabled)
            }
            "setHotspotEnabled" -> {
                val enabled = call.call<Boolean>(result, "enabled") ?: return

                // maxCompatibility is applied only when enabling and only when Dart sent it, and
                // it is set before setEnabled so the hotspot starts with it.
                call.argument<Boolean?>("maxCompatibility")?.let {
                    if (enabled) hotspotManager.setMaxCompatibility(it)
                }
                hotspotManager.setEnabled(enabled)
                result.success(null)
            }
            "getHotspotEnabled" -> result.success(hotspotManager.isEnabled())
            "setHotspotMaxCompatibility" -> {
                val maxCompatibility = call.call<Boolean>(
                    result, "maxCompatibility"
                ) ?: return
                hotspotManager.setMaxCompatibility(maxCompatibility)
                result.success(null)
            }
            "hotspotAvailable" -> result.success(hotspotManager.isAvailable())
            "getHotspotCredentials" -> result.success(
                mapOf(
                    "ssid" to hotspotManager.getSsid(),
                    "password" to hotspotManager.getPassword()
                )
            )
            "updateHotspotCredentials" -> {
                val credentials = call.call<Map<String, Any>?>(
                    result,
                    "credentials"
                ) ?: return
                // A missing or non-string value makes the cast throw before any reply. Because
                // ssid is set first, a bad password leaves the new ssid already applied.
                hotspotManager.setSsid(credentials["ssid"] as String)
                hotspotManager.setPassword(credentials["password"] as String)
                result.success(null)
            }
            "toggleWifi" -> {
                // Flips the current Wi-Fi state and replies with the new state only when the
                // change succeeded: with Wi-Fi on and changes allowed, a successful set replies
                // false. A refused change or a failed set replies null.
                val controller = SystemController(this, 2, false)
                if (SystemController.isWifiChangeAllowed(this)) {
                    val enable = !controller.isWifiEnabled()
                    if (controller.setWifiEnabled(enable))
                        result.success(enable)
                    else
                        result.success(null)
                } else
                    result.success(null)
            }
            "toggleDarkMode" -> {
                val isOn = call.call<Boolean>(result, "isOn") ?: return

                // Sets the system UI night mode to yes or no; there is no way to request automatic
                // mode through this call.
                uiModeManager.setNightMode(
                    if (isOn)
                        UiModeManager.MODE_NIGHT_YES
                    else
                        UiModeManager.MODE_NIGHT_NO
                )
                result.success(null)
            }
            "virtualDisplayOn" -> {
                val viewId = call.call<Int>(result, "viewId") ?: return

                // virtualDisplayOn, virtualDisplayOff and performBackPress map to startView,
                // pauseView and stopView of vdViews.
                vdViews.startView(viewId)
                result.success(null)
            }
            "virtualDisplayOff" -> {
                val viewId = call.call<Int>(result, "viewId") ?: return

                vdViews.pauseView(viewId)
                result.success(null)
            }
            "launchAppInView" -> {
                val viewId = call.call<Int>(result, "viewId") ?: return

                val packageName = call.call<String>(result, "packageName") ?: return

                if (packageName.trim().isEmpty())
                    return result.error(
                        ErrorCode.PackageNameEmpty.code,
                        "packageName is empty",
                        null
                    )

                vdViews.dispatchMessage(viewId, packageName)
                result.success(null)
            }
            "performBackPress" -> {
                val viewId = call.call<Int>(result, "viewId") ?: return

                vdViews.stopView(viewId)
                result.success(null)
            }
            "openSettings" -> {
                startActivity(Intent(Settings.ACTION_SETTINGS))
                result.success(null)
            }
            "getInstalledApps" -> lifecycleScope.launch(Dispatchers.IO) {
                // The package query runs on the IO dispatcher, and the reply is posted back to the
                // UI thread. versionName may be null for a package.
                val packageInfos = packageManager.getInstalledPackages(0)

                runOnUiThread {
                    result.success(packageInfos.map {
                        mapOf(
                            "packageName" to it.packageName,
                            "versionName" to it.versionName,
                            "lastUpdateTime" to it.lastUpdateTime
                        )
                    })
                }
            }
            "validateApps" -> {
                val lastUpdateTimes = call.call<Map<String, Any>?>(result, "lastUpdateTimes")
                    ?: return

                lifecycleScope.launch(Dispatchers.IO) {
                    // A package is listed for deletion when it is no longer installed or its
                    // installed lastUpdateTime is older than the given one. Given {"a": 2000}, an
                    // installed "a" updated at 1500 is listed, one updated at 2500 is not, and a
                    // missing "a" is listed. Values must be Numbers or the cast throws inside the
                    // coroutine.
                    val packagesToDelete = lastUpdateTimes.mapNotNull {
                        try {
                            packageManager.getPackageInfo(it.key, 0).let { packageInfo ->
                                if (packageInfo.lastUpdateTime < (it.value as Number).toLong()) {
                                    return@mapNotNull it.key
                                }
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            return@mapNotNull it.key
                        }
                        null
                    }
                    runOnUiThread { result.success(packagesToDelete) }
                }
            }
            "validateMinimumRequiredApps" -> {
                val packageNames = call.call<List<String>>(result, "packageNames") ?: return
                lifecycleScope.launch(Dispatchers.IO) {
                    // Replies true only when every listed package is installed, so an empty list
                    // replies true.
                    val missingPackages = packageNames.filter { packageName ->
                        try {
                            packageManager.getPackageInfo(packageName, 0)
                            false
                        } catch (e: PackageManager.NameNotFoundException) {
                            true
                        }
                    }
                    runOnUiThread { result.success(missingPackages.isEmpty()) }
                }
            }
            "getAppInfo" -> {
                val packageName = call.call<String>(result, "packageName") ?: return
                lifecycleScope.launch(Dispatchers.IO) {
                    // A package that is not found gives a null icon. Any other failure falls back
                    // to decoding the raw icon resource, scaling it to 108×108 and wrapping it as
                    // the foreground of an AdaptiveIconDrawable with no background.
                    try {
                        packageManager.getApplicationIcon(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    } catch (e: Exception) {
                        val iconResId =
                            packageManager.getApplicationInfo(packageName, 0).icon
                        val inputStream = packageManager.getResourcesForApplication(packageName)
                            .openRawResource(
                                iconResId
                            )
                        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                        AdaptiveIconDrawable(
                            BitmapDrawable(
                                Resources.getSystem(),
                                Bitmap.createScaledBitmap(bitmap, 108, 108, true)
                            ),
                            null
                        )
                    }.toBytes { maxSize, maxQuality, compressFormat ->
                        compress(compressFormat, maxQuality, maxSize)
                    }.let { icon ->
                        try {
                            // The package info is fetched after the icon, so a package that is not
                            // installed first yields a null icon and then answers UnexpectedNull.
                            // On success, iconByteCount is 0 when the icon is null.
                            packageManager.getPackageInfo(packageName, 0)
                        } catch (e: PackageManager.NameNotFoundException) {
                            return@launch runOnUiThread { result.error(ErrorCode.UnexpectedNull.code, "got null package info", null) }
                        }.let { packageInfo ->
                            runOnUiThread {
                                result.success(
                                    mapOf(
                                        "versionName" to packageInfo.versionName,
                                        "versionCode" to packageInfo.versionCode,
                                        "lastUpdateTime" to packageInfo.lastUpdateTime,
                                        "icon" to icon,
                                        "iconByteCount" to (icon?.size ?: 0)
                                    )
                                )
                            }
                        }
                    }
                }
            }

            "getLaunchableApps" -> lifecycleScope.launch(block = FetchAppListCoroutine(result, this))
            "getLaunchableAppsChanges" -> {
                val lastUpdateTimes = call.call<Map<String, Any?>>(result, "lastUpdateTimes") ?: return
                // These last four branches launch on lifecycleScope, whose default dispatcher is
                // the main thread, and each coroutine object receives result and owns the reply.
                lifecycleScope.launch(block = FetchAppMapCoroutine(result, this, lastUpdateTimes))
            }
            "getLaunchableApp" -> {
                val packageName = call.call<String>(result, "packageName") ?: return
                lifecycleScope.launch { AppInfoReply(result, this@MainActivity, packageName).run() }
            }
            "getLaunchableStates" -> {
                val packageNames = call.call<List<String>>(result, "packageNames") ?: return
                lifecycleScope.launch { InstalledAppsReply(result, this@MainActivity, packageNames).run() }
            }
            else -> result.notImplemented()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A launcher activity that is already running gets HOME presses here instead of being
        // recreated; intents without categories are skipped before contains is called.
        if (intent.categories != null && intent.categories.contains(Intent.CATEGORY_HOME)) {
            homeButton.sink?.success(null)
        }
    }

    override fun onPause() {
        super.onPause()
        // Window controller first, then lifecycle code 3 to Dart; onResume below sends 2.
        windowController.onWindowPaused(window)
        activityObserver.sink?.success(3)
    }

    override fun onResume() {
        super.onResume()
        windowController.onWindowResumed(window)
        activityObserver.sink?.success(2)
    }

    override fun onStart() {
        super.onStart()

        // Views are shown and the launcher starts listening when the activity becomes visible;
        // onStop hides them again.
        for ((_, view) in vdViews.viewsById) {
            view.show()
        }
        vdViews.launcher.startListening()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addDataScheme("package")
        // The package receiver and installer session callback are registered here and unregistered
        // in onStop, so each start/stop pair stays balanced. loadExistingSessions picks up
        // installer sessions that began while no callback was registered.
        appManager.activity.registerReceiver(appManager.packageReceiver, filter)
        val packageInstaller = appManager.activity.packageManager.packageInstaller
        packageInstaller.registerSessionCallback(appManager.sessionCallback)
        appManager.sessionCallback.loadExistingSessions()

        // The monitor reports through a MainActivityCallbacks instance built around connManager,
        // and it is stopped in onStop.
        connManager.monitor.start(MainActivityCallbacks(12, connManager))

        hotspotManager.hotspot.apply {
            start()
            // The callbacks are set after start, and onStop stops first and then clears them to
            // null.
            setStateCallback(ValueHandler(0, hotspotManager))
            setInfoCallback(ValueHandler(1, hotspotManager))
        }

        // The boot service check runs before goHomeIfNeeded, and both run on every start, not only
        // the first.
        bootManager.checkAndStartTargetService(this)
        bootManager.goHomeIfNeeded(this)

        // The window controller is told last, after every listener is up, and then Dart gets code
        // 0.
        windowController.onWindowStarted(window)
        activityObserver.sink?.success(0)
    }

    override fun onStop() {
        super.onStop()

        // Teardown mirrors onStart: the hotspot, connectivity and package listeners are released
        // first, views are hidden, and then the window controller and Dart (code 1) are told.
        hotspotManager.hotspot.apply {
            stop()
            setStateCallback(null)
            setInfoCallback(null)
        }

        connManager.monitor.stop()

        appManager.activity.unregisterReceiver(appManager.packageReceiver)
        appManager.activity.packageManager.packageInstaller.unregisterSessionCallback(appManager.sessionCallback)

        vdViews.launcher.stopListening()
        for ((_, view) in vdViews.viewsById) {
            view.hide()
        }

        windowController.onWindowStopped(window)
        activityObserver.sink?.success(1)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The controller sees the focus change before super handles it and receives only the
        // window, not hasFocus.
        windowController.onWindowFocusChanged(window)
        super.onWindowFocusChanged(hasFocus)
    }
}
