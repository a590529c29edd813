package runner

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Process
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.android.FlutterSurfaceView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.WeakHashMap

/**
 * What a device does that Robolectric leaves to the test: installing an app with a launcher
 * activity and an icon, and giving each SurfaceView on screen its surface.
 */
object Device {
    private val surfaced = WeakHashMap<SurfaceView, Boolean>()

    /** Installs an app with one launcher activity, as a store would. */
    fun install(pkg: String) {
        val context = RuntimeEnvironment.getApplication()
        val appInfo = ApplicationInfo().apply {
            packageName = pkg
            flags = ApplicationInfo.FLAG_INSTALLED
            enabled = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            lastUpdateTime = System.currentTimeMillis()
            applicationInfo = appInfo
        })
        val component = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activityInfo = ActivityInfo().apply {
            packageName = pkg
            name = component.className
            applicationInfo = appInfo
        }
        val user = Process.myUserHandle()
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(android.content.Context::class.java, context),
            ClassParameter.from(
                LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activityInfo, IncrementalStatesInfo(false, 1f, 0L), user),
            ),
        )
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        launcherApps.addActivity(user, info)
        launcherApps.addApplicationInfo(user, pkg, appInfo)
        pm.setApplicationIcon(pkg, BitmapDrawable(context.resources, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)))
    }

    /** Gives every SurfaceView under [root] its surface once, as the compositor would. */
    fun showSurfaces(root: View) {
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) showSurfaces(root.getChildAt(i))
        }
        if (root is SurfaceView && root !is FlutterSurfaceView && surfaced.put(root, true) == null) {
            val fake = shadowOf(root).fakeSurfaceHolder
            val surface = Surface(SurfaceTexture(0))
            val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
                override fun getSurface(): Surface = surface
            }
            fake.callbacks.toList().forEach {
                it.surfaceCreated(holder)
                it.surfaceChanged(holder, PixelFormat.RGBA_8888, root.width, root.height)
            }
        }
    }
}
