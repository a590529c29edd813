/*
 * Bridges the Flutter side to the package manager. It lists launchable apps as maps, describes
 * single apps with icons in three sizes, installs an APK through a PackageInstaller session and
 * uninstalls by package name. Construction registers two event channels: the package receiver
 * calls back into describe for added or updated apps, and the session observer shares the
 * default-size icon cache. After a successful install, the session observer reloads its existing
 * sessions.
 */
package app.installer

import android.app.ActivityManager
import android.app.ActivityThread
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.os.Build
import android.os.Process
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import app.plugin.IconCache
import com.example.car_launcher.MainActivity
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

class AppManager(
    val activity: MainActivity,
    messenger: BinaryMessenger,
) {
    /**
     * These caches differ only in ImageSize, and describe fills all three for each app.
     */
    private val iconCacheDefault = IconCache(activity, ImageSize.DEFAULT)
    private val iconCachePreset = IconCache(activity, ImageSize.PRESET)
    private val iconCacheList = IconCache(activity, ImageSize.LIST)
    val packageReceiver = SystemEventReceiver(this)
    val sessionCallback = InstallerSessionObserver(activity, iconCacheDefault)

    init {
        EventChannel(
            messenger,
            "com.example.car_launcher/Packages",
        ).setStreamHandler(packageReceiver)

        EventChannel(
            messenger,
            "com.example.car_launcher/InstallerSession",
        ).setStreamHandler(sessionCallback)
    }
    /**
     * getPackageInfo throws NameNotFoundException if the package has gone, which
     * SystemEventReceiver catches. lastUpdateTime is what later lets listPackages skip the icons.
     */
    fun describe(applicationInfo: ApplicationInfo): Map<String, Any?> {
        val r = activity.packageManager.getResourcesForApplication(applicationInfo)
        val packageInfo = activity.packageManager.getPackageInfo(applicationInfo.packageName, 0)

        return mapOf(
            "packageName" to applicationInfo.packageName,
            "label" to applicationInfo.loadLabel(activity.packageManager),
            "canDelete" to !applicationInfo.isSystemApp(),
            "lastUpdateTime" to packageInfo.lastUpdateTime,
            "icon" to iconCacheDefault.loadIcon(r, applicationInfo.iconRes),
            "iconPreset" to iconCachePreset.loadIcon(r, applicationInfo.iconRes),
            "iconList" to iconCacheList.loadIcon(r, applicationInfo.iconRes)
        )
    }

    fun forwardSession(message: Map<String, Any?>) {
        // Session ids arrive as map keys, which a channel may carry as strings.
        sessionCallback.dispatchProgress(message.entries.associate { (id, pkg) -> id.toInt() to pkg as String })
    }

    /**
     * Entries are first keyed by ComponentKey, so a package with launcher activities A and B gives
     * two keys. These then collapse into one packageName entry, valued from whichever of the two
     * the HashMap yields last and kept at the position of the first. The order follows HashMap
     * iteration, not the launcher's list, and this app's own package is dropped.
     */
    fun queryLaunchableApps(): LinkedHashMap<String, ApplicationInfo> {
        val userHandle = Process.myUserHandle()
        val activities: MutableMap<ComponentKey, ApplicationInfo> = HashMap()

        for (info in activity.getSystemService(LauncherApps::class.java)!!.getActivityList(null, userHandle)) {
            val packageName = info.componentName.packageName
            @Suppress("DEPRECATION")
            val launcherActivities = activity.getSystemService(LauncherApps::class.java)!!.getActivityList(packageName, activity.user)
            // A package whose own activity list, queried for activity.user, is null or empty is
            // skipped; only whether the intent is null is used.
            val launchIntent: Intent? = if (launcherActivities == null || launcherActivities.isEmpty()) null else Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(launcherActivities[0].componentName);

            if (launchIntent == null) continue

            activities[ComponentKey(info.componentName, userHandle)] = info.applicationInfo
        }

        val result = activities.filterValues { it.packageName != activity.packageName }
        // One entry per packageName.
        return LinkedHashMap<String, ApplicationInfo>(result.size).also { map ->
            result.forEach { (_, app) -> map[app.packageName] = app }
        }
    }

    /**
     * Install flags let the package replace an existing version without killing that app, and on
     * Android 12 and up need no user confirmation. Any failure while copying abandons the session
     * and returns false; otherwise finishInstall decides the result.
     */
    fun installApk(
        apkPath: String,
    ): Boolean {
        var out: OutputStream? = null
        var `in`: InputStream? = null
        val packageInstaller = activity.packageManager.packageInstaller
        var params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.installFlags = params.installFlags or PackageManager.INSTALL_DONT_KILL_APP or PackageManager.INSTALL_REPLACE_EXISTING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.requireUserAction = PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            params.installScenario = PackageManager.INSTALL_SCENARIO_FAST
        }
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        try {
            val installFile = File(apkPath)
            out = session.openWrite("Package",  0, installFile.length())
            `in` = FileInputStream(installFile)
            var total: Long = 0
            val buffer = ByteArray(1024)

            var c:Int
            // Example: a 2500-byte file is written as 1024, 1024 and 452 bytes, for a total of
            // 2500. If the stream still yields data, the range check breaks out. An empty file
            // breaks at once and skips the length check, while a count that differs from the
            // length throws and abandons the session.
            val totalLength = installFile.length()
            while (`in`.read(buffer).also { c = it } != -1) {
                if (totalLength in 0..total) break
                out.write(buffer, 0, c)
                total += c.toLong()
            }

            if (totalLength > 0 && totalLength != total)
                throw IllegalStateException("expected != total")

            // Flushes the written bytes to storage before commit.
            session.fsync(out)
        } catch (e: Exception) {
            Log.e("AppManager", e.toString() )
            try {
                session.abandon()
            } catch (_: Throwable) {}
            // An abandoned session can't be committed: the install has failed.
            `in`?.close()
            return false
        } catch (_: Throwable) {
        }

        return finishInstall(session, out, `in`)



    }

    /**
     * The streams are closed first because a session can't be committed while its write stream is
     * open. The status is then read from the extras of the intent the waiter returns, and missing
     * extras count as failure.
     */
    private fun finishInstall(session: PackageInstaller.Session, out: OutputStream?, `in`: InputStream?): Boolean {
        out?.close()
        `in`?.close()

        val waiter = IntentSenderWaiter()
        session.commit(
            waiter.createSender()
        );
        val extras = waiter.awaitResult().extras ?: return false
        val status = extras.getInt(PackageInstaller.EXTRA_STATUS)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // One second after success, the session observer reloads its session list on the main
            // thread.
            activity.mainThreadHandler.postDelayed({ sessionCallback.loadExistingSessions() }, 1000L)
            return true
        } else {
            Log.e("AppManager", "Failed update: $status ${extras.getString(
                PackageInstaller.EXTRA_STATUS_MESSAGE
            ) }" )
            return false
        }

    }

    /**
     * packages maps a package name to the lastUpdateTime the caller already holds. Example: given
     * {"a.b": 1700}, an installed a.b updated at 1700 gets a map without icons. An update time of
     * 1800, or a package missing from the map, gets the full describe instead. A key present with
     * a null value throws at the !! cast.
     */
    fun listPackages(packages: MutableMap<String, Any?>): ArrayList<Map<String, Any?>> {
        val apps = queryLaunchableApps()
        val list = ArrayList<Map<String, Any?>>()
        for (pair in apps.entries) {
            val app = pair.value
            if (!packages.containsKey(app.packageName)) {
                list.add(describe(app))
            } else {
                val lastUpdateTime = (packages[app.packageName]!! as Number).toLong()
                val installedUpdateTime = activity.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
                if (lastUpdateTime != installedUpdateTime) {
                    list.add(describe(app))
                } else {
                    list.add(
                        mapOf(
                            "packageName" to app.packageName,
                            "label" to app.loadLabel(activity.packageManager),
                            "canDelete" to !app.isSystemApp(),
                            "lastUpdateTime" to lastUpdateTime,
                        )
                    )
                }
            }
        }

        return list
    }

    companion object {
        /**
         * Deletes the highest version code of the package for all users through the system package
         * manager, acting as the current user; the outcome reaches result through
         * PackageDeleteCallback.
         */
        fun uninstall(
            packageName: String,
            result: MethodChannel.Result,
        ) {
            ActivityThread.getPackageManager().deletePackageVersioned(
                VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
                PackageDeleteCallback(result),
                ActivityManager.getCurrentUser(),
                PackageManager.DELETE_ALL_USERS
            )

        }
    }

}
