// Stand-in for a kotlin-reflect fragment (the resolver components, renamed); only what the app's
// code needs.
package app.resolver;

/**
 * The components that lazy resolution works with; resolver is the type resolver.
 */
public class ResolverComponents {
  public final Object resolver;

  public ResolverComponents(Object resolver) {
    this.resolver = resolver;
  }
}
