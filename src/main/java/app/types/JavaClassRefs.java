/*
 * Holds the fully qualified name java.lang.Class as a shared constant.
 */
package app.types;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public abstract class JavaClassRefs {

    public static final FqName JAVA_LANG_CLASS = new FqName("java.lang.Class");
}
