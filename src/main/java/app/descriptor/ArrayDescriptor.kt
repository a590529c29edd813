/*
 * Describes a JVM array type through its element type's descriptor.
 */
package app.descriptor

class ArrayDescriptor(val elementType: JvmDescriptor) : JvmDescriptor()
