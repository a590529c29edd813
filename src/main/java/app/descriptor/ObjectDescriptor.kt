package app.descriptor

/**
 * Object type descriptor identified by its JVM internal name.
 */
class ObjectDescriptor(val internalName: String) : JvmDescriptor()
