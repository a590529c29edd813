/*
 * Passes a mutable copy of the map to the activity's appManager.listPackages and returns the list
 * it produces.
 */
package app.installer

import com.example.car_launcher.MainActivity
import kotlinx.coroutines.CoroutineScope

class ApplyAppMapCoroutine(val activity: MainActivity, val map: Map<String, Any?>) : suspend (CoroutineScope) -> List<Any?> {
    override suspend fun invoke(scope: CoroutineScope): List<Any?> {
        return activity.appManager.listPackages(map.toMutableMap())
    }
}
