// Stand-in for a kotlin-reflect fragment (a declaration, renamed); only what the app's code needs.
package app.registry;

/**
 * A declaration and the info it carries for type resolution.
 */
public interface ProviderDeclaration {
  Object getInfo();
}
