/*
 * Ties MainActivity to the StateReporter that status is sent through, and builds a snapshot of
 * connectivity, Wi-Fi, airplane-mode and SIM status on demand. attach must run before
 * collectState, because every read goes through the activity's system services and content
 * resolver. The sender can be swapped or cleared at any time. service, alternateService and
 * handler are untyped slots that other code sets and reads.
 */
package app.descriptor;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.report.StateReporter;

import com.example.car_launcher.MainActivity;

import java.util.HashMap;

/**
 * Holds MainActivity and the sender of its connectivity and telephony status, and reads that
 * status. Each release's network, telephony and broadcast callbacks post a task that sends it.
 * The log monitor keeps its services and its thread's handler here too.
 */
public final class ActivityHolder {
  public MainActivity activity;
  public StateReporter reporter;
  public Object service;
  public Object alternateService;
  public Object handler;

  public void attach(MainActivity activity) {
    this.activity = activity;
  }

  /** Sets, or with null clears, the sender the tasks send through. */
  public void setSender(StateReporter sender) {
    reporter = sender;
  }

  /**
   * The status now: whether the default network reaches the internet and over Wi-Fi or cellular,
   * whether Wi-Fi is on, airplane mode, and the SIM state.
   */
  public HashMap collectState() {
    // Values are Boolean except simState, which is an Int; the map is returned without type
    // arguments.
    HashMap<String, Object> status = new HashMap<>();
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
    // When capabilities is null, as with no active network, all three network flags read false
    // instead of throwing.
    status.put("connected", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    status.put("wifi", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    status.put("cellular", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    status.put("wifiEnabled", activity.getSystemService(WifiManager.class).isWifiEnabled());
    // A missing setting counts as 0, which is reported as airplane mode off.
    status.put("airplaneMode", Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    // The raw SIM state constant is stored as it is.
    status.put("simState", activity.getSystemService(TelephonyManager.class).getSimState());
    return status;
  }
}
