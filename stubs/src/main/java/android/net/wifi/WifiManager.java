// Compile-time shape of android.net.wifi.WifiManager as of API 29-32: isDualBandSupported is
// missing from android-all 15, so this class shadows it whole with only the members the project
// uses; at run time android-all's class is used. getWifiApConfiguration is left unannotated (API 35
// marks it @Nullable) because the SDK 29 code uses its result directly.
package android.net.wifi;

/**
 * Every method throws here, while the framework's WifiManager reads and changes Wi-Fi and hotspot
 * state.
 */
public class WifiManager {
    public static final String WIFI_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    WifiManager() {
        throw new RuntimeException("Stub!");
    }

    public boolean isWifiEnabled() {
        throw new RuntimeException("Stub!");
    }

    public boolean setWifiEnabled(boolean enabled) {
        throw new RuntimeException("Stub!");
    }

    public String getCountryCode() {
        throw new RuntimeException("Stub!");
    }

    /** Called by the SDK 29 code; absent from API 35. */
    public boolean isDualBandSupported() {
        throw new RuntimeException("Stub!");
    }

    public boolean is5GHzBandSupported() {
        throw new RuntimeException("Stub!");
    }

    public int getWifiApState() {
        throw new RuntimeException("Stub!");
    }

    public WifiConfiguration getWifiApConfiguration() {
        throw new RuntimeException("Stub!");
    }

    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        throw new RuntimeException("Stub!");
    }

    public SoftApConfiguration getSoftApConfiguration() {
        throw new RuntimeException("Stub!");
    }

    public boolean setSoftApConfiguration(SoftApConfiguration softApConfig) {
        throw new RuntimeException("Stub!");
    }
}
