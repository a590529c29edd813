/*
 * Asks appManager for launchable apps and returns describe applied to each map value, in the map's
 * value order, discarding the keys.
 */
package app.installer

import com.example.car_launcher.MainActivity
import kotlinx.coroutines.CoroutineScope

class LoadAppsCoroutine(val activity: MainActivity) : suspend (CoroutineScope) -> List<Any?> {
    override suspend fun invoke(scope: CoroutineScope): List<Any?> {
        val appManager = activity.appManager
        return appManager.queryLaunchableApps().values.map { info -> appManager.describe(info) }
    }
}
