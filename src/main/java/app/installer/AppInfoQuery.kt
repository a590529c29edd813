/*
 * Looks up one package's application info for the current user through LauncherApps and turns it
 * into a map with the activity's app manager.
 */
package app.installer

import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.Process

import com.example.car_launcher.MainActivity

class AppInfoQuery(
    private val activity: MainActivity,
    private val packageName: String
) {
    fun run(): Map<String, Any?>? {
        val apps = activity.appManager.activity
            .getSystemService(LauncherApps::class.java)!!
        return try {
            val info = apps.getApplicationInfo(packageName, 0, Process.myUserHandle())!!
            activity.appManager.describe(info)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }
}
