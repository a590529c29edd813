// Stand-in for Flutter's PlatformPlugin (obfuscated name); only the members the app reads.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

/**
 * The platform plugin; d is its platform channel to Dart.
 */
public class d_2 {
  public final PlatformChannel d;

  public d_2(PlatformChannel d) {
    this.d = d;
  }
}
