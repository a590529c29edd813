/*
 * Tracks package installer sessions and streams each lifecycle change to a Flutter event channel
 * as plain maps. filterInstallerSession accepts a session only when its installer app is installed
 * and enabled, and caches that answer per installer. Accepted sessions are recorded at creation so
 * finish events can still name their package. verifySession adds qualifying user installs to
 * pendingSessions, whose snapshot rides along with every event. onListen and onCancel set and
 * clear the sink. loadExistingSessions replays creation for sessions already present, and
 * dispatchProgress re-reports given sessions as progress or finished.
 */
package app.installer

import app.plugin.IconCache
import io.flutter.plugin.common.EventChannel
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInstaller.SessionCallback
import android.content.pm.PackageInstaller.SessionInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.RemoteException
import android.os.UserHandle
import android.text.TextUtils
import android.util.Log
import com.example.car_launcher.MainActivity
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "InstallerSessionObserver"

class InstallerSessionObserver(
        private val context: MainActivity,
        private val iconRenderer: IconCache
) : SessionCallback(), EventChannel.StreamHandler {
    var eventSink: EventChannel.EventSink? = null

    private val packageInstaller = context.packageManager.packageInstaller

    /**
     * Maps an installer package name to whether its sessions are accepted. No method here removes
     * entries, so each answer lasts for the observer's lifetime.
     */
    private val systemPackageCache = ConcurrentHashMap<String, Boolean>()

    /**
     * Placeholders by session id. mutableMapOf gives a LinkedHashMap, so getPendingAppArray lists
     * them in the order they were added.
     */
    private val pendingSessions = mutableMapOf<Int, PendingApp>()

    /**
     * Package name per accepted session. onFinished reads the name from here, and
     * loadExistingSessions uses the keys to skip sessions already announced.
     */
    private val createdSessions = mutableMapOf<Int, PackageInstallKey>()

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onCreated(sessionId: Int) {
        // Rejected or unknown sessions return before anything is recorded, so their later
        // onFinished also returns early.
        val sessionInfo = filterInstallerSession(packageInstaller.getSessionInfo(sessionId)) ?: return

        val packageName = sessionInfo.appPackageName

        createdSessions[sessionId] = PackageInstallKey(packageName)

        // Runs before the event is built, so the CREATED event's promises already include this
        // session when it qualifies.
        verifySession(sessionInfo)

        sendEvent(
                PackageRecord(
                        sessionId,
                        DownloadStatus.CREATED,
                        packageName,
                        sessionInfo.appLabel,
                        renderAppIcon(sessionInfo),
                        sessionInfo.progress,
                        getPendingAppArray()
                )
        )
    }

    override fun onProgressChanged(sessionId: Int, progress: Float) {
        val sessionInfo = filterInstallerSession(packageInstaller.getSessionInfo(sessionId)) ?: return

        // Sends no icon, and takes progress from the fetched session info rather than from the
        // progress parameter.
        sendEvent(
                PackageRecord(
                        sessionId,
                        DownloadStatus.PROGRESS_CHANGED,
                        sessionInfo.appPackageName,
                        sessionInfo.appLabel,
                        null,
                        sessionInfo.progress,
                        getPendingAppArray()
                )
        )
    }

    override fun onActiveChanged(sessionId: Int, active: Boolean) {
    }

    override fun onBadgingChanged(sessionId: Int) {
        val sessionInfo = filterInstallerSession(packageInstaller.getSessionInfo(sessionId)) ?: return

        // Badging can bring an icon and label that a session lacked at creation, so a session
        // created without an icon can gain its placeholder here.
        verifySession(sessionInfo)

        sendEvent(
                PackageRecord(
                        sessionId,
                        DownloadStatus.BADGING_CHANGED,
                        sessionInfo.appPackageName,
                        sessionInfo.appLabel,
                        renderAppIcon(sessionInfo),
                        sessionInfo.progress,
                        getPendingAppArray()
                )
        )
    }

    override fun onFinished(sessionId: Int, success: Boolean) {
        // Removed before the event is built, so the FINISHED promises no longer list this session.
        // This runs even for sessions that were never recorded.
        pendingSessions.remove(sessionId)

        val packageKey = createdSessions[sessionId] ?: return

        // Progress is always reported as 1 and label and icon as null, whether or not the install
        // succeeded.
        sendEvent(
                PackageRecord(
                        sessionId,
                        DownloadStatus.FINISHED,
                        packageKey.pkg,
                        null,
                        null,
                        1f,
                        getPendingAppArray()
                )
        )

        createdSessions.remove(sessionId)
    }

    /**
     * Returns null for missing info, a missing installer name or an empty target package.
     * Otherwise the session is kept only when its installer resolves through
     * findEnabledApplicationInfo with flags 1 for the session's user.
     */
    private fun filterInstallerSession(sessionInfo: SessionInfo?): SessionInfo? {
        if (sessionInfo == null ||
                sessionInfo.installerPackageName == null ||
                TextUtils.isEmpty(sessionInfo.appPackageName))
            return null

        val packageName = sessionInfo.installerPackageName

        val user = sessionInfo.user

        // Whether an installer is accepted is looked up once per installer package and cached.
        if (!systemPackageCache.containsKey(packageName)) {
            val installerPackage = findEnabledApplicationInfo(packageName, 1, user)

            Log.d(
                    TAG,
                    "app info: ${installerPackage}, hasSystemFlag: ${installerPackage != null}"
            )

            systemPackageCache[packageName] = installerPackage != null
        }

        // The cache key ignores the user, so the answer found for the first user seen is reused
        // for every other user of the same installer.
        return if (systemPackageCache[packageName] == true) sessionInfo else null
    }

    private fun verifySession(sessionInfo: SessionInfo) {
        val filteredInfo = filterInstallerSession(sessionInfo) ?: return

        // These four values only feed the log line; the condition below evaluates the same checks
        // again.
        val isUserInstall = filteredInfo.installReason == PackageManager.INSTALL_REASON_USER

        val hasIcon = filteredInfo.getAppIcon() != null

        val hasLabel = !TextUtils.isEmpty(filteredInfo.appLabel)

        val notInstalled = findEnabledApplicationInfo(filteredInfo.appPackageName, 0, filteredInfo.user) == null

        Log.d(
                TAG,
                "verifySessionInfo $isUserInstall $hasIcon $hasLabel $notInstalled"
        )

        // A placeholder requires a user install reason, an icon, a non-empty label, and a target that is
        // not yet installed and enabled for that user.
        if (filteredInfo.installReason == PackageManager.INSTALL_REASON_USER && filteredInfo.getAppIcon() != null && !TextUtils.isEmpty(filteredInfo.appLabel))
            if (findEnabledApplicationInfo(filteredInfo.appPackageName, 0, filteredInfo.user) == null)
                // The first placeholder for a session wins, and later badging changes do not
                // update its label or icon.
                if (!pendingSessions.containsKey(sessionInfo.sessionId))
                    pendingSessions.put(
                            sessionInfo.sessionId,
                            PendingApp(
                                    sessionInfo.appPackageName,
                                    sessionInfo.appLabel,
                                    renderAppIcon(sessionInfo)
                            )
                    )
    }

    /**
     * Returns the info only when FLAG_INSTALLED is set and the app is enabled. A null name or
     * NameNotFoundException yields null.
     */
    private fun findEnabledApplicationInfo(packageName: String?, flags: Int, user: UserHandle): ApplicationInfo? {
        if (packageName == null) return null

        return try {
            context.getSystemService(LauncherApps::class.java)!!.run {
                getApplicationInfo(packageName, flags, user).run {
                    if ((this.flags and ApplicationInfo.FLAG_INSTALLED) != 0 && this.enabled) this
                    else null
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Returns null when fetching the icon throws RemoteException, or when there is no icon or it
     * is recycled. Otherwise the icon is stretched over a square of imageSize.width pixels on the
     * background paint, so a 96 by 64 icon fills the whole square without keeping its aspect
     * ratio.
     */
    private fun renderAppIcon(sessionInfo: SessionInfo): ByteArray? {
        val icon = try {
            sessionInfo.getAppIcon()
        } catch (rexc: RemoteException) {
            null
        }

        if (icon == null || icon.isRecycled) return null

        val renderedIcon = icon.copy(Bitmap.Config.ARGB_8888, true)

        val destSize = iconRenderer.imageSize.width

        return Bitmap.createBitmap(destSize, destSize, Bitmap.Config.ARGB_8888).run {
            Canvas(this).run {
                drawPaint(iconRenderer.backgroundPaint)
                drawBitmap(
                        renderedIcon,
                        Rect(0, 0, renderedIcon.width, renderedIcon.height),
                        Rect(0, 0, this.width, this.height),
                        iconRenderer.paint
                )
            }

            // Inside this block, compress resolves to the outer bitmap and writes into the stream.
            // WEBP_LOSSLESS exists only from API 30, so older versions use WEBP at quality 100.
            ByteArrayOutputStream().run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, this)
                } else {
                    compress(Bitmap.CompressFormat.WEBP, 100, this)
                }

                toByteArray()
            }
        }
    }
    private fun getPendingAppArray(): Array<PendingApp> {
        return pendingSessions.values.toTypedArray()
    }

    /**
     * type carries the DownloadStatus ordinal, so the receiving side depends on the enum's
     * declaration order. Labels become strings, and promises become maps with the same keys.
     */
    private fun sendEvent(record: PackageRecord) {
        eventSink?.success(
                mapOf(
                        "sessionId" to record.sessionId,
                        "type" to record.status?.ordinal,
                        "packageName" to record.packageName,
                        "label" to record.label?.toString(),
                        "icon" to record.icon,
                        "progress" to record.progress,
                        "promises" to record.promises.map { promise ->
                            mapOf(
                                    "packageName" to promise.packageName,
                                    "label" to promise.label?.toString(),
                                    "icon" to promise.icon
                            )
                        }
                )
        )
    }

    /**
     * Each event reports the package name from the given map, not from the installer. An active
     * session gets a PROGRESS_CHANGED event with its icon; any other accepted session is cleared
     * from both maps and reported FINISHED. Ids whose info is null or rejected are skipped without
     * an event.
     */
    fun dispatchProgress(map: Map<Int, String>) {
        map.forEach { (sessionId, packageName) ->
            val sessionInfo = filterInstallerSession(packageInstaller.getSessionInfo(sessionId)) ?: return@forEach

            if (sessionInfo.appPackageName != null && sessionInfo.active)
                sendEvent(
                        PackageRecord(
                                sessionId,
                                DownloadStatus.PROGRESS_CHANGED,
                                packageName,
                                sessionInfo.appLabel,
                                renderAppIcon(sessionInfo),
                                sessionInfo.progress,
                                getPendingAppArray()
                        )
                )
            else {
                pendingSessions.remove(sessionId)

                sendEvent(
                        PackageRecord(
                                sessionId,
                                DownloadStatus.FINISHED,
                                packageName,
                                null,
                                null,
                                1f,
                                getPendingAppArray()
                        )
                )

                createdSessions.remove(sessionId)
            }
        }
    }

    /**
     * Sessions are read through LauncherApps, filtered, then passed to onCreated unless already
     * recorded, so a second call sends no duplicate CREATED events.
     */
    fun loadExistingSessions() {
        context
                .getSystemService(LauncherApps::class.java)!!
                .allPackageInstallerSessions
                .mapNotNull { sessionInfo ->
                    filterInstallerSession(sessionInfo)
                }
                .forEach { sessionInfo ->
                    if (!createdSessions.containsKey(sessionInfo.sessionId))
                        onCreated(sessionInfo.sessionId)
                }
    }
}
