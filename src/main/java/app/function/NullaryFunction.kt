package app.function

/**
 * A function of no arguments.
 */
interface NullaryFunction : () -> Any?
