/*
 * Runs the installed-apps check on the IO dispatcher and hands the resulting name-to-boolean map
 * to the Flutter call once it finishes.
 */
package app.installer

import com.example.car_launcher.MainActivity

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstalledAppsReply(
    private val result: MethodChannel.Result,
    private val activity: MainActivity,
    private val packageNames: List<String>
) {
    suspend fun run() {
        val installed = withContext(Dispatchers.IO) {
            InstalledAppsQuery(activity, packageNames).run()
        }
        result.success(installed)
    }
}
