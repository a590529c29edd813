// Stand-in for a kotlin-reflect fragment (a source of a declaration, renamed); only what the app's
// code needs.
package app.providers;

import app.registry.ProviderDeclaration;

/**
 * Gives the declaration it stands for, or null when there is none.
 */
public interface ProviderSource {
  ProviderDeclaration getDeclaration();
}
