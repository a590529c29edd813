// Stand-in for a kotlin-reflect fragment (the type parameter resolver, renamed); only what the
// app's code needs.
package app.registry;

/**
 * The scope in which type names resolve; handed to the type resolver.
 */
public interface TypeRegistry {}
