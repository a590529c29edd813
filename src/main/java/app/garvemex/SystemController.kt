/*
 * Reads and toggles Wi-Fi through WifiManager for the given activity and checks whether the user
 * may change Wi-Fi. It also resolves theme attributes to fetch a drawable and possibly switch the
 * activity's theme.
 */
package app.garvemex

import android.content.res.Resources
import android.net.wifi.WifiManager
import android.os.Build
import android.os.UserManager
import android.util.TypedValue
import com.example.car_launcher.MainActivity

class SystemController(val activity: MainActivity, val kind: Int) {

    constructor(activity: MainActivity, kind: Int, flag: Boolean) : this(activity, kind)

    companion object {
        // Below API 33, or when no UserManager is available, the restriction is never consulted
        // and the result is true.
        fun isWifiChangeAllowed(activity: MainActivity): Boolean {
            var restricted = false
            if (Build.VERSION.SDK_INT >= 33) {
                val userManager = activity.getSystemService(UserManager::class.java)
                if (userManager != null) {
                    restricted = userManager.hasUserRestriction("no_change_wifi_state")
                }
            }
            return !restricted
        }
    }

    fun isWifiEnabled(): Boolean {
        // Reports false when the WifiManager service is unavailable.
        val wifiManager = activity.getSystemService(WifiManager::class.java) ?: return false
        return wifiManager.isWifiEnabled
    }

    fun setWifiEnabled(enabled: Boolean): Boolean {
        val wifiManager = activity.getSystemService(WifiManager::class.java) ?: return false
        // Returns WifiManager's own result, or false when the service is unavailable.
        return wifiManager.setWifiEnabled(enabled)
    }

    /**
     * One TypedValue is reused for every lookup, so each resolveAttribute overwrites the previous
     * result; the drawable is fetched only when its attribute resolves.
     */
    fun applyThemeAttributes() {
        val value = TypedValue()
        val theme = activity.getTheme()
        theme.resolveAttribute(2130904127, value, true)
        if (theme.resolveAttribute(2130904125, value, true)) {
            theme.getDrawable(value.resourceId)
        }
        theme.resolveAttribute(2130903900, value, true)
        applyThemeOverride(theme, value)
    }

    fun applyThemeOverride(theme: Resources.Theme, value: TypedValue) {
        // The activity theme is switched only when the attribute resolves to a nonzero resource
        // id.
        if (theme.resolveAttribute(2130903816, value, true)) {
            val themeResId = value.resourceId
            if (themeResId != 0) {
                activity.setTheme(themeResId)
            }
        }
    }
}
