// Stand-in for the Flutter engine's DartExecutor: the in-process BinaryMessenger. Android code
// registers its channel handlers here; the Dart side (the runner or a test) calls methods, listens
// on event channels and receives the calls Android sends to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  /** The Dart end of the messenger, which receives calls sent from Android. */
  public interface DartEnd {
    void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
  }

  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
  private DartEnd dartEnd;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) methodHandlers.remove(channel);
    else methodHandlers.put(channel, handler);
  }

  @Override
  public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streamHandlers.remove(channel);
    else streamHandlers.put(channel, handler);
  }

  @Override
  public void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
    if (dartEnd != null) {
      dartEnd.onMethodCall(channel, new MethodCall(method, arguments), callback);
    } else if (callback != null) {
      callback.notImplemented();
    }
  }

  public void setDartEnd(DartEnd dartEnd) {
    this.dartEnd = dartEnd;
  }

  /**
   * A call from Dart: with no handler on the channel, the reply is not-implemented; a handler that
   * throws a RuntimeException is answered with the error "error", as the engine does.
   */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      result.error("error", e.getMessage(), null);
    }
  }

  /** Dart starts listening on an event channel; returns false when nothing serves the channel. */
  public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) return false;
    // A second listen goes straight to onListen here; Flutter's EventChannel first cancels the
    // active stream, and it answers with an error when onListen throws instead of letting the
    // exception out.
    handler.onListen(arguments, sink);
    return true;
  }

  public void cancel(String channel, Object arguments) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    // In this stub onCancel runs even when no stream is active, where Flutter's EventChannel
    // replies with an error instead.
    if (handler != null) handler.onCancel(arguments);
  }
}
