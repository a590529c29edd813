package com.example.car_launcher

import android.app.ActivityThread
import android.app.PendingIntent
import android.content.IIntentSender
import android.content.Intent
import android.content.IntentSender
import android.content.pm.IPackageDeleteObserver2
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityThread
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class InstallTest : LauncherTest() {
    private val installer get() = activity.packageManager.packageInstaller

    @Test
    fun installAppAnswersWhatTheInstallerReports() {
        launch()
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(3000)) }
        reportStatus(PackageInstaller.STATUS_SUCCESS)
        assertEquals(true, call("installApp", mapOf("filepath" to apk.path)).value)
        reportStatus(PackageInstaller.STATUS_FAILURE)
        assertEquals(false, call("installApp", mapOf("filepath" to apk.path)).value)
    }

    @Test
    fun deleteAppEndsInTheEmulatedPackageManagersRefusal() {
        launch("com.music")
        // Robolectric's IPackageManager throws UnsupportedOperationException for deletePackageVersioned.
        assertEquals("error", call("deleteApp", mapOf("packageName" to "com.music")).error)
    }

    @Test
    @Config(shadows = [DeletingActivityThread::class])
    fun deleteAppIsTrueOnlyWhenTheDeviceDeletes() {
        launch("com.music")
        assertEquals(true, call("deleteApp", mapOf("packageName" to "com.music")).value)
        assertEquals(false, call("deleteApp", mapOf("packageName" to "com.music")).value)
    }

    @Test
    fun sessionsOfAnInstalledInstallerAreReportedAndOthersNot() {
        launch("com.store")
        val id = session("com.store", "com.maps")
        session("com.unknown", "com.radio")
        shadowOf(installer).setSessionProgress(id, 0.5f)
        installer.openSession(id).commit(PendingIntent.getBroadcast(activity, 0, Intent("done"), PendingIntent.FLAG_IMMUTABLE).intentSender)
        settle()
        assertEquals(listOf(listOf(id, 0, "com.maps", 0f), listOf(id, 2, "com.maps", 0.5f), listOf(id, 3, "com.maps", 1f)), sessionEvents())
    }

    @Test
    fun checkInstallerSessionsReportsProgressThenTheEndOfAnInactiveSession() {
        launch("com.store")
        val id = session("com.store", "com.maps")
        shadowOf(installer).setSessionProgress(id, 0.5f)
        call("checkInstallerSessions", mapOf("sessions" to mapOf("$id" to "com.maps")))
        // The session stops, as the device's installer tells it (Robolectric's setSessionActiveState leaves it active).
        setField(installer.getSessionInfo(id), "active", false)
        call("checkInstallerSessions", mapOf("sessions" to mapOf("$id" to "com.maps")))
        assertEquals(listOf(listOf(id, 2, "com.maps", 0.5f), listOf(id, 3, "com.maps", 1f)), sessionEvents().takeLast(2))
    }

    private fun sessionEvents() = events("InstallerSession").map {
        val event = it as Map<*, *>
        listOf(event["sessionId"], event["type"], event["packageName"], event["progress"])
    }

    /** A store's session for [app]. */
    private fun session(installerPackage: String, app: String): Int {
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app)
        params.setInstallerPackageName(installerPackage)
        return installer.createSession(params).also { settle() }
    }

    /**
     * Plays the installer and the activity manager: once the app commits a new session, its status
     * intent reaches the sender the app gave, from another thread, as on a device (Robolectric's
     * session sends none through the emulated activity manager).
     */
    private fun reportStatus(status: Int) {
        val sessions = getField<Map<Int, PackageInstaller.Session>>(shadowOf(installer), "sessions")
        val known = sessions.keys.toSet()
        thread {
            val deadline = System.currentTimeMillis() + 5000
            var sender: IntentSender? = null
            while (sender == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(5)
                sender = sessions.filterKeys { it !in known }.values.firstNotNullOfOrNull {
                    getField<IntentSender?>(Shadow.extract(it), "statusReceiver")
                }
            }
            getField<IIntentSender>(sender!!, "mTarget")
                .send(0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null, null, null, null)
        }
    }
}

/** The device's package manager deleting a package, which Robolectric's lacks; the rest is Robolectric's. */
@Implements(ActivityThread::class, isInAndroidSdk = false)
class DeletingActivityThread : ShadowActivityThread() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "getPackageManager")
        fun packageManagerThatDeletes(): Any {
            val robolectric = ShadowActivityThread.getPackageManager()
            return Proxy.newProxyInstance(robolectric.javaClass.classLoader, robolectric.javaClass.interfaces) { _, method, args ->
                if (method.name == "deletePackageVersioned") {
                    val pkg = (args[0] as VersionedPackage).packageName
                    val pm = RuntimeEnvironment.getApplication().packageManager
                    val installed = runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess
                    if (installed) shadowOf(pm).removePackage(pkg)
                    val code = if (installed) PackageManager.DELETE_SUCCEEDED else PackageManager.DELETE_FAILED_INTERNAL_ERROR
                    (args[1] as IPackageDeleteObserver2).onPackageDeleted(pkg, code, null)
                    null
                } else try {
                    method.invoke(robolectric, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
        }
    }
}
