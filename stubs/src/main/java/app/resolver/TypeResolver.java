// Stand-in for a kotlin-reflect fragment (the Java type resolver, renamed); only what the app's code
// needs.
package app.resolver;

import app.registry.TypeRegistry;
import app.types.PackageAction;

/**
 * Resolves a type in a registry, with the given attributes.
 */
public interface TypeResolver {
  Object resolve(TypeRegistry registry, PackageAction attributes);
}
