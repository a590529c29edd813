// Stand-in for an AppMetrica SDK internal (obfuscated name); only the members the app calls.
package io.appmetrica.analytics.impl;

import android.content.Context;
import io.appmetrica.analytics.AppMetricaConfig;

/**
 * The SDK's activator: b(context, config) activates AppMetrica for the application with the given
 * config. Activating again replaces the config.
 */
public class i1_2 {
  private Context context;
  private AppMetricaConfig config;

  public synchronized void b(Context context, AppMetricaConfig config) {
    this.context = context.getApplicationContext();
    this.config = config;
  }
}
