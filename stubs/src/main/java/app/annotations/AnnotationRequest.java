// Stand-in for a kotlin-reflect fragment (a fully qualified name, under a second renamed package);
// only what the app's code needs.
package app.annotations;

/**
 * The fully qualified name of a class; the same concept as names.AnnotationRequest.
 */
public class AnnotationRequest extends names.AnnotationRequest {
  public AnnotationRequest(String name) {
    super(name);
  }
}
