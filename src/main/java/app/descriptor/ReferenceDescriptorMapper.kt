package app.descriptor

import app.function.Callback

/**
 * Maps an internal class name to its reference descriptor ("L" + name + ";").
 * Names of length one are returned unchanged.
 */
object ReferenceDescriptorMapper : Callback {
    override fun invoke(internalName: Any): String {
        val name = internalName as String
        // Example: "a/B" becomes "La/B;", while "I" is returned unchanged.
        return if (name.length > 1) "L$name;" else name
    }
}
