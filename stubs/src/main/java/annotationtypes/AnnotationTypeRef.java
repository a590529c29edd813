// Stand-in for a kotlin-reflect fragment (a reference to an annotation class, renamed); only what
// the app's code needs.
package annotationtypes;

import kotlin.reflect.jvm.internal.impl.name.FqName;

/**
 * A reference to an annotation class by its fully qualified name.
 */
public final class AnnotationTypeRef {
  public final FqName fqName;

  public AnnotationTypeRef(FqName fqName) {
    this.fqName = fqName;
  }

  @Override
  public String toString() {
    return fqName.toString();
  }
}
