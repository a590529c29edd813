/*
 * Shadows PackageInstaller.Session and ActivityThread. DeviceInstallerSession counts the bytes
 * written through openWrite on each session object, and commit turns that count into success or
 * failure. commit marks the session inactive at once, posts the finish 100 ms later on the main
 * looper, and sends the status from a new thread. DevicePackageManager wraps Robolectric's package
 * manager binder in a proxy that handles deletePackageVersioned itself through Device.remove and
 * passes every other call on. Both rely on Device to install, remove and announce packages.
 */
package runner

import android.app.ActivityThread
import android.content.Intent
import android.content.IntentSender
import android.content.pm.IPackageDeleteObserver2
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityThread
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

/**
 * Completes Robolectric's emulated installer, whose sessions never answer the status receiver an
 * app gives: a committed session installs when it received the package's bytes and fails when it
 * received none, and the installer tells the status receiver so from its own thread, and the
 * session callbacks on the main thread, as on a device; an abandoned session can't be committed.
 * The install finishes 100 ms of device time after the commit: the session then leaves the
 * installer's list, and the app package it names, if any, is installed and announced.
 */
@Implements(PackageInstaller.Session::class)
class DeviceInstallerSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Counts bytes across every stream opened on this session object; a single byte makes commit
     * succeed.
     */
    private var received = 0L

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = object : OutputStream() {
        override fun write(b: Int) {
            received++
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The session id is read from the shadow's own field through reflection.
        val id = ReflectionHelpers.getField<Int>(this, "sessionId")
        val app = RuntimeEnvironment.getApplication()
        // Success is decided at commit time, so bytes written after the commit never change the
        // outcome.
        val installed = received > 0
        val installer = app.packageManager.packageInstaller
        // An abandoned session is gone, as on a device.
        val info = installer.getSessionInfo(id) ?: throw SecurityException("commit of session $id not allowed after destruction")
        // Committed, the session is no longer open for the installer's writes; it stays listed while the device installs it.
        ReflectionHelpers.setField(info, "active", false)
        // The finish runs only when the main looper advances 100 ms past the commit, for example
        // through Runner's "wait 100" step.
        Handler(Looper.getMainLooper()).postDelayed({
            // The session leaves the shadow's private map before the callbacks run, so a callback
            // that lists sessions no longer finds it.
            ReflectionHelpers.getField<MutableMap<Int, PackageInstaller.SessionInfo>>(shadowOf(installer), "sessionInfos").remove(id)
            shadowOf(installer).allSessionCallbacks.forEach { it.onFinished(id, installed) }
            val pkg = info.appPackageName
            if (installed && pkg != null) {
                // The package is installed before ACTION_PACKAGE_ADDED goes out, so receivers can
                // already query it.
                Device.install(pkg)
                Device.announce(Intent.ACTION_PACKAGE_ADDED, pkg, false)
            }
        }, 100)
        // The status intent carries the session id and STATUS_SUCCESS or STATUS_FAILURE. It is
        // sent at once, before the delayed finish.
        val status = if (installed) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE
        thread {
            statusReceiver.sendIntent(
                app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status), null, null
            )
        }
    }
}

/**
 * The device's package manager service deleting a package, which Robolectric's lacks: it deletes
 * an installed package, answers DELETE_SUCCEEDED and announces the removal, and answers a failure
 * for a package that is not installed; the rest is Robolectric's.
 */
@Implements(ActivityThread::class, isInAndroidSdk = false)
class DevicePackageManager : ShadowActivityThread() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "getPackageManager")
        fun packageManagerThatDeletes(): Any {
            val robolectric = ShadowActivityThread.getPackageManager()
            return Proxy.newProxyInstance(robolectric.javaClass.classLoader, robolectric.javaClass.interfaces) { _, method, args ->
                if (method.name == "deletePackageVersioned") {
                    val pkg = (args[0] as VersionedPackage).packageName
                    // The package counts as installed when getPackageInfo returns without
                    // throwing.
                    val installed = runCatching { RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0) }.isSuccess
                    val code = if (installed) PackageManager.DELETE_SUCCEEDED else PackageManager.DELETE_FAILED_INTERNAL_ERROR
                    if (installed) Device.remove(pkg) // its broadcast reaches receivers after this answer
                    (args[1] as IPackageDeleteObserver2).onPackageDeleted(pkg, code, null)
                    null
                } else try {
                    // Reflection wraps the callee's exception, so the original one is rethrown for
                    // the caller to see.
                    method.invoke(robolectric, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
        }
    }
}
