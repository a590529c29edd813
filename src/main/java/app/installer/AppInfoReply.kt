/*
 * Runs the app-info lookup on the IO dispatcher, then answers the Flutter call with the map, or
 * with error code "3" when the lookup returned null.
 */
package app.installer

import com.example.car_launcher.MainActivity

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppInfoReply(
    private val result: MethodChannel.Result,
    private val activity: MainActivity,
    private val packageName: String
) {
    suspend fun run() {
        val info = withContext(Dispatchers.IO) {
            AppInfoQuery(activity, packageName).run()
        } ?: return result.error("3", "got null application info", null)
        result.success(info)
    }
}
