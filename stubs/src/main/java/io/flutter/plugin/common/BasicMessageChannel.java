// Stand-in for Flutter's BasicMessageChannel over the in-process BinaryMessenger: plain messages
// from Android to the Dart side.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;

  public BasicMessageChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void send(T message) {
    // This stub sends the message to Dart as a call with a null method name and no reply;
    // Flutter's channel encodes it with its codec.
    messenger.sendToDart(name, null, message, null);
  }
}
