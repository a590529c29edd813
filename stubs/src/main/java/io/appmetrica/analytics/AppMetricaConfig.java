// Stand-in for the AppMetrica SDK's activation config; only what the app's code needs.
package io.appmetrica.analytics;

/**
 * The settings AppMetrica is activated with: the application's API key.
 */
public class AppMetricaConfig {
  public final String apiKey;

  /**
   * This stub has a public constructor that takes only the key; the SDK's config is made through
   * AppMetricaConfig.newConfigBuilder(apiKey) and carries many more settings.
   */
  public AppMetricaConfig(String apiKey) {
    this.apiKey = apiKey;
  }
}
