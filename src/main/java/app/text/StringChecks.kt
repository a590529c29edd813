/*
 * Each forwards to Kotlin's extension of the same name; @JvmStatic makes them static methods for
 * Java.
 */
package app.text

/**
 * String checks for Java and Kotlin callers alike.
 */
object StringChecks {
    @JvmStatic
    fun isBlank(value: CharSequence): Boolean = value.isBlank()

    @JvmStatic
    fun isNullOrEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun trim(value: CharSequence): CharSequence = value.trim()
}
