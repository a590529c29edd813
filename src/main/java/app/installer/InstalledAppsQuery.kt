package app.installer

import com.example.car_launcher.MainActivity

class InstalledAppsQuery(
    private val activity: MainActivity,
    private val packageNames: List<String>
) {
    fun run(): Map<String, Boolean> {
        // One lookup of the launchable apps covers every requested name.
        val launchable = activity.appManager.queryLaunchableApps()
        // Names missing from the launchable map map to false, and duplicate names collapse into
        // one key.
        return packageNames.associateWith { launchable.containsKey(it) }
    }
}
