// Stand-in for an AppMetrica SDK internal (obfuscated name); only the members the app calls.
package io.appmetrica.analytics.impl;

import android.content.Context;

/**
 * An SDK component that needs the application context. The static a(...) is the body of the task
 * that hands the context to it.
 */
public class u0 {
  private volatile Context context;

  public static void a(u0 component, Context context) {
    component.context = context.getApplicationContext();
  }
}
