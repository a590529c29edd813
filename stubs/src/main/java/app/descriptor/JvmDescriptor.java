// Stand-in for a kotlin-reflect fragment (the JVM type descriptor base, renamed); only what the
// app's code needs.
package app.descriptor;

/**
 * Base of the JVM type descriptors (object and array types).
 */
public abstract class JvmDescriptor {
  public JvmDescriptor() {}
}
