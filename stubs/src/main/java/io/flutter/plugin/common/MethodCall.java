// Stand-in for Flutter's MethodCall: a method name and its arguments (a Map or null).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a Map, else null. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments instanceof Map) {
      return (T) ((Map<?, ?>) arguments).get(key);
    }
    // In this stub, non-Map arguments give null, where Flutter's MethodCall throws
    // ClassCastException.
    return null;
  }
}
