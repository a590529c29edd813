// Stand-in for Flutter's PlatformChannel; only the members the app uses.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * The "flutter/platform" method channel, on which the platform plugin tells Dart about system
 * chrome changes (e.g. "SystemChrome.systemUIChange").
 */
public class PlatformChannel {
  public final MethodChannel channel;

  public PlatformChannel(BinaryMessenger messenger) {
    // Unlike Flutter's, this channel gets no handler, so calls from Dart on it are answered
    // not-implemented.
    this.channel = new MethodChannel(messenger, "flutter/platform");
  }
}
