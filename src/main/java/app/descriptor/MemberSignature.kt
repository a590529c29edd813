package app.descriptor

/**
 * The JVM signature of a method or field.
 */
data class MemberSignature(
    val signature: String
)
