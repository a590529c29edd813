// Stand-in for the AppMetrica SDK's PluginErrorDetails; only what the app's code needs.
package io.appmetrica.analytics.plugins;

/**
 * An error raised in a plugin's own runtime (Flutter, Unity, ...), described by its exception class
 * and message, to be reported through AppMetrica.
 */
public class PluginErrorDetails {
  private final String exceptionClass;
  private final String message;

  /**
   * The SDK's class is made through its Builder and also carries a stacktrace, a platform and
   * versions, which this stub lacks.
   */
  public PluginErrorDetails(String exceptionClass, String message) {
    this.exceptionClass = exceptionClass;
    this.message = message;
  }

  public String getExceptionClass() {
    return exceptionClass;
  }

  public String getMessage() {
    return message;
  }
}
