// Stand-in for a kotlin-reflect fragment (the JVM annotation names, renamed); only what the app's
// code needs.
package annotationnames;

/**
 * Fully qualified names of the annotations that mark types enhanced from Java nullability and
 * mutability annotations.
 */
public final class AnnotationNames {
  public static final String ENHANCED_NULLABILITY_ANNOTATION = "kotlin.jvm.internal.EnhancedNullability";
  public static final String ENHANCED_MUTABILITY_ANNOTATION = "kotlin.jvm.internal.EnhancedMutability";

  private AnnotationNames() {}
}
