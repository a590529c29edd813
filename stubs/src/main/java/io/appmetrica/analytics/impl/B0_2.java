// Stand-in for an AppMetrica SDK internal (obfuscated name); only the members the app calls.
package io.appmetrica.analytics.impl;

import android.util.Log;
import io.appmetrica.analytics.plugins.PluginErrorDetails;

/**
 * The plugin error reporter. The static a(...) methods are the bodies of the tasks it posts to its
 * worker: an unhandled plugin error, or an error with the plugin's own message.
 */
public class B0_2 {
  private static final String TAG = "AppMetrica";

  /** Reports an unhandled plugin error. */
  public static void a(B0_2 reporter, PluginErrorDetails details) {
    reporter.report(details, null);
  }

  /** Reports a plugin error that the plugin handled, with its message. */
  public static void a(B0_2 reporter, PluginErrorDetails details, String message) {
    reporter.report(details, message);
  }

  private void report(PluginErrorDetails details, String message) {
    String text = details.getExceptionClass() + ": " + details.getMessage();
    Log.e(TAG, message == null ? "Unhandled plugin error " + text : message + " (" + text + ")");
  }
}
