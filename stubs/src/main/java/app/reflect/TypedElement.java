// Stand-in for a kotlin-reflect fragment (the Java element marker, renamed); only what the app's
// code needs.
package app.reflect;

/**
 * An element of a Java class as seen by reflection: a member, a parameter or a type.
 */
public interface TypedElement {}
