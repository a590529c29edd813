package app.function;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function. Declared in Java so that Kotlin implementations may narrow the
 * parameter's nullability.
 */
public interface Callback extends Function1<Object, Object> {
}
