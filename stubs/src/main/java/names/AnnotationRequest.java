// Stand-in for a kotlin-reflect fragment (a fully qualified name, renamed); only what the app's code
// needs.
package names;

/**
 * The fully qualified name of a class, e.g. of the annotation to look up.
 */
public class AnnotationRequest {
  public final String name;

  public AnnotationRequest(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
