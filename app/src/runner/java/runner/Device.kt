/*
 * Carries out, from the test side, what the system would do outside the app under test, always on
 * the application that RuntimeEnvironment holds. install registers a package twice: with the
 * shadow package manager, as a MAIN/LAUNCHER activity named pkg.MainActivity, and with the shadow
 * LauncherApps. remove and announce send the package broadcasts. store chains session, one written
 * byte and a commit, whose finish DeviceInstallerSession handles. play keeps its session in a map
 * by package, and showSurfaces marks each SurfaceView in a weak map so that its surface callbacks
 * run only once.
 */
package runner

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.android.FlutterSurfaceView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy
import java.util.WeakHashMap

/**
 * What a device does that Robolectric leaves to the test: booting, installing and removing an app
 * with a launcher activity and an icon, a store's installer session, an app that plays media, the
 * chooser's answer, and giving each SurfaceView on screen its surface.
 */
object Device {
    /**
     * Keys are held weakly, so a SurfaceView that is no longer referenced anywhere else drops out
     * of the map; a present key means its callbacks have already run.
     */
    private val surfaced = WeakHashMap<SurfaceView, Boolean>()
    /**
     * Keyed by package: a second play for the same package replaces the earlier session in the map
     * and lets go of it.
     */
    private val playing = HashMap<String, MediaSession>() // held: a session's callback stub only weakly refers to it

    /** The system's boot broadcasts, early (locked) boot and then boot completed. */
    fun boot() {
        val context = RuntimeEnvironment.getApplication()
        // Sent in the device's order, so a receiver that handles both broadcasts sees the locked
        // boot first.
        context.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    /** Installs an app with one launcher activity and an icon resource, as a store would. */
    fun install(pkg: String) {
        val context = RuntimeEnvironment.getApplication()
        // FLAG_INSTALLED and enabled make the package manager report the app as installed and
        // enabled, and icon and iconRes both name the same drawable, so either lookup finds it.
        val appInfo = ApplicationInfo().apply {
            packageName = pkg
            flags = ApplicationInfo.FLAG_INSTALLED
            enabled = true
            icon = android.R.drawable.sym_def_app_icon
            iconRes = icon
        }
        // The app's icon resource is the system's default app icon, in the resources it is given here.
        ShadowPackageManager.resources[pkg] = Resources.getSystem()
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            // Stamped with the current time, so an app installed again gets a later update time
            // than before.
            lastUpdateTime = System.currentTimeMillis()
            applicationInfo = appInfo
        })
        // The same pkg.MainActivity name is used by choose for the chosen component and by
        // DeviceActivityManager.showTask for the task's top activity.
        val component = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(component)
        // The MAIN/LAUNCHER filter is what puts the activity in the package manager's answer to a
        // launcher-intent query.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activityInfo = ActivityInfo().apply {
            packageName = pkg
            name = component.className
            applicationInfo = appInfo
        }
        val user = Process.myUserHandle()
        // The LauncherActivityInfo is built through ReflectionHelpers from the context and a
        // LauncherActivityInfoInternal, which carries the activity info and the current user.
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(android.content.Context::class.java, context),
            ClassParameter.from(
                LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activityInfo, IncrementalStatesInfo(false, 1f, 0L), user),
            ),
        )
        // The activity and the application info are registered for the same user as the
        // LauncherActivityInfo, so LauncherApps queries for that user list the app.
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        launcherApps.addActivity(user, info)
        launcherApps.addApplicationInfo(user, pkg, appInfo)
        // Code that loads the app's icon gets a drawable backed by a blank 48 by 48 ARGB bitmap.
        pm.setApplicationIcon(pkg, BitmapDrawable(context.resources, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)))
    }

    /** The system announces a change to the package [pkg], such as ACTION_PACKAGE_ADDED. */
    fun announce(action: String, pkg: String, replacing: Boolean) = RuntimeEnvironment.getApplication()
        .sendBroadcast(Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing))

    /** Removes an installed app, and the system announces it. */
    fun remove(pkg: String) {
        // The package is removed before the broadcast goes out, so a receiver that queries the
        // package on hearing it finds it gone.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).removePackage(pkg)
        announce(Intent.ACTION_PACKAGE_REMOVED, pkg, false)
    }

    /** The app [installer] opens an installer session for [app]. Returns the session's id. */
    fun session(installer: String, app: String): Int {
        // The app and installer names set here appear in the session's SessionInfo;
        // DeviceInstallerSession.commit reads the app name back to install that package when the
        // session finishes.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app)
        params.setInstallerPackageName(installer)
        // Idling runs whatever the creation posted to the main looper before the id is returned.
        return RuntimeEnvironment.getApplication().packageManager.packageInstaller.createSession(params)
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * The installed app [store] installs [app]: it opens an installer session, reports progress,
     * writes the package and commits the session. Returns the session's id.
     */
    fun store(store: String, app: String): Int {
        val context = RuntimeEnvironment.getApplication()
        val installer = context.packageManager.packageInstaller
        val id = session(store, app)
        // Progress is set halfway and the looper is idled, so anything that progress posted has
        // run before the write.
        shadowOf(installer).setSessionProgress(id, 0.5f)
        shadowOf(Looper.getMainLooper()).idle()
        val session = installer.openSession(id)
        // One byte is enough: DeviceInstallerSession only counts written bytes, and commits as a
        // success when the count is above zero. It does not look at the name, offset or length.
        session.openWrite("package", 0, 1).use { it.write(1) }
        // The status comes back as a broadcast named after the store; for store "org.store" it is
        // an "org.store.INSTALLED" broadcast. The id is returned before the session finishes,
        // which happens 100 ms later on the main looper.
        session.commit(PendingIntent.getBroadcast(context, 0, Intent("$store.INSTALLED"), PendingIntent.FLAG_IMMUTABLE).intentSender)
        return id
    }

    /**
     * The installed app [pkg] plays [title]: it holds an active media session, playing, whose
     * transport commands are told to [heard]. Returns the session's controller as the system
     * lists it.
     */
    fun play(pkg: String, title: String, heard: (String) -> Unit): MediaController {
        val context = RuntimeEnvironment.getApplication()
        val session = MediaSession(context, pkg)
        playing[pkg] = session
        // Each transport command reaches heard as one word. A seek to 3000 ms reaches it as "seek
        // 3000", and a custom action as the action's own name.
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = heard("play")
            override fun onPause() = heard("pause")
            override fun onSkipToNext() = heard("next")
            override fun onSkipToPrevious() = heard("previous")
            override fun onSeekTo(pos: Long) = heard("seek $pos")
            override fun onCustomAction(action: String, extras: Bundle?) = heard(action)
        })
        // The system's session record: the controller's transport calls reach the session's callback.
        val stub = ReflectionHelpers.getField<ISessionCallback>(session, "mCbStub")
        val record = ReflectionHelpers.getField<ISessionController>(session.sessionToken, "mBinder")
        val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, m, a ->
            val name = if (m.name == "sendCustomAction") "onCustomAction" else "on" + m.name.replaceFirstChar { it.uppercase() }
            val on = ISessionCallback::class.java.methods.find { it.name == name }
            // A matched callback gets the controller's first argument, then two zeros, then the
            // controller's other arguments. A method with no callback counterpart is passed to the
            // real session record unchanged.
            if (on == null) m.invoke(record, *a.orEmpty()) else on.invoke(stub, a[0], 0, 0, *a.drop(1).toTypedArray())
        } as ISessionController
        // The token pairs this process's uid with the proxy, so every call the returned controller
        // makes goes through the proxy.
        val controller = MediaController(context, MediaSession.Token(Process.myUid(), binder))
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 9000).build()
        )
        // A listener reads the session as PLAYING at position 5 with rate 1. Only pause and
        // skip-to-next are offered.
        shadowOf(controller).setPlaybackState(
            PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5, 1f)
                .setActions(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT).build()
        )
        // Registering the controller with the shadow MediaSessionManager is what makes it appear
        // in the manager's list of active sessions.
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return controller
    }

    /**
     * The user answers the [chooser] the app started for a result: picks [pkg]'s target, which the
     * chooser tells the IntentSender it was given (the target answers the request only when it
     * finishes), or backs out with a null [pkg], which cancels the request.
     */
    fun choose(activity: Activity, chooser: Intent, pkg: String?) {
        // Backing out delivers RESULT_CANCELED with no data to the activity, as the answer to the
        // chooser intent it started.
        if (pkg == null) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        } else {
            // The chooser must carry EXTRA_CHOOSER_RESULT_INTENT_SENDER, because the non-null
            // assertion throws when it is absent. The sender gets a fill-in intent whose
            // EXTRA_CHOSEN_COMPONENT is pkg/pkg.MainActivity.
            chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender::class.java)!!.sendIntent(
                activity, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(pkg, "$pkg.MainActivity")), null, null
            )
        }
    }

    /** Gives every SurfaceView under [root] its surface once, as the compositor would. */
    fun showSurfaces(root: View) {
        // Children are visited before the view itself, so a whole hierarchy is surfaced in one
        // call from its root.
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) showSurfaces(root.getChildAt(i))
        }
        // FlutterSurfaceView is left out. The map's put returns null only the first time for a
        // view, so a view that was already surfaced is passed over on later calls.
        if (root is SurfaceView && root !is FlutterSurfaceView && surfaced.put(root, true) == null) {
            // The app's callbacks were registered on Robolectric's fake holder; the callbacks are
            // read from it and then told about a different holder.
            val fake = shadowOf(root).fakeSurfaceHolder
            val surface = Surface(SurfaceTexture(0))
            // The holder handed to the callbacks returns a real Surface from getSurface.
            val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
                override fun getSurface(): Surface = surface
            }
            // The callbacks are copied first, so a callback that registers or removes callbacks
            // does not disturb the loop. Each callback hears surfaceCreated, then surfaceChanged
            // with the view's current size; a view that has not been laid out reports 0 by 0.
            fake.callbacks.toList().forEach {
                it.surfaceCreated(holder)
                it.surfaceChanged(holder, PixelFormat.RGBA_8888, root.width, root.height)
            }
        }
    }
}
