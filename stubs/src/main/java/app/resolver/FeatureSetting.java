// Stand-in for a kotlin-reflect fragment (a settings source, renamed); only what the app's code
// needs.
package app.resolver;

/**
 * Says whether the feature it stands for is enabled.
 */
public interface FeatureSetting {
  boolean isEnabled();
}
