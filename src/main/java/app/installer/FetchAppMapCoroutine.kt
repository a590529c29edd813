/*
 * Runs ApplyAppMapCoroutine with the given map on Dispatchers.IO and hands the resulting list to a
 * Flutter method-channel result.
 */
package app.installer

import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchAppMapCoroutine(val callback: MethodChannel.Result, val activity: MainActivity, val map: Map<String, Any?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // success is called only after withContext returns. A failure inside listPackages
        // propagates instead of reaching the callback.
        withContext(Dispatchers.IO, ApplyAppMapCoroutine(activity, map)).also(callback::success)
    }
}
