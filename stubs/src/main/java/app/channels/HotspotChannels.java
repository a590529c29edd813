// Stand-in for a kotlin-reflect fragment (the resolver components, renamed); only what the app's
// code needs.
package app.channels;

/**
 * The components that lazy resolution works with; resolver is the type resolver.
 */
public class HotspotChannels {
  public final Object resolver;

  public HotspotChannels(Object resolver) {
    this.resolver = resolver;
  }
}
