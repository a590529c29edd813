// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program, not served).
// Messages stay in-process: channels register their handlers here, and the Dart side, played by
// the runner or a test, calls them and listens on them through DartExecutor.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void setStreamHandler(String channel, EventChannel.StreamHandler handler);

  /** A call from the Android side to the Dart side. */
  void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
