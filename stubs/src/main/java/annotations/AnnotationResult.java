// Stand-in for a kotlin-reflect fragment (a found Java annotation, renamed); only what the app's
// code needs.
package annotations;

/**
 * An annotation found on an element.
 */
public interface AnnotationResult {}
