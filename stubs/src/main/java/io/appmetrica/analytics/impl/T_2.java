// Stand-in for an AppMetrica SDK internal (obfuscated name); only what the app's code needs.
package io.appmetrica.analytics.impl;

/**
 * One report event: its type and name, as queued for sending.
 */
public class T_2 {
  public final int type;
  public final String name;

  public T_2(int type, String name) {
    this.type = type;
    this.name = name;
  }
}
