// Stand-in for a kotlin-reflect fragment (the Java type resolver, renamed); only what the app's code
// needs.
package app.resolver;

import app.types.TypeAttributes;

import kotlin.reflect.jvm.internal.impl.load.java.lazy.TypeParameterResolver;

/**
 * Resolves a type with the given type parameter resolver and attributes.
 */
public interface TypeResolver {
  Object resolve(TypeParameterResolver typeParameterResolver, TypeAttributes attributes);
}
