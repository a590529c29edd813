// Stand-in for an R8 outline in Flutter's platform package (obfuscated name); only the members the
// app calls.
package io.flutter.plugin.platform;

import android.telephony.TelephonyCallback;

/**
 * c(x) is the outlined cast of x to TelephonyCallback.
 */
public final class p_2 {
  private p_2() {}

  public static TelephonyCallback c(Object callback) {
    return (TelephonyCallback) callback;
  }
}
