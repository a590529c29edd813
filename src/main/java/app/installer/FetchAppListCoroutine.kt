/*
 * Loads the launchable-app list on Dispatchers.IO and delivers it to a Flutter method-channel
 * result through success.
 */
package app.installer

import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchAppListCoroutine(val callback: MethodChannel.Result, val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The resulting list goes to success after withContext returns. An exception in the block
        // propagates out of invoke, so success is not called.
        withContext(Dispatchers.IO, LoadAppsCoroutine(activity)).also(callback::success)
    }
}
