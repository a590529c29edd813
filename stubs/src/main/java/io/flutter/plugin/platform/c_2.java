// Stand-in for the platform plugin's system-UI visibility listener in Flutter (obfuscated name);
// only the members the app reads.
package io.flutter.plugin.platform;

/**
 * The listener the platform plugin sets on the decor view; b is the plugin it reports to.
 */
public class c_2 {
  public final d_2 b;

  public c_2(d_2 b) {
    this.b = b;
  }
}
