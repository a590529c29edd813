package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation;
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement;
import kotlin.reflect.jvm.internal.impl.name.FqName;

import java.util.Collection;

/**
 * Element whose annotations can be listed or looked up by name.
 */
public interface AnnotatedMember extends JavaElement {

    Collection getAnnotations();

    JavaAnnotation findAnnotation(FqName fqName);
}
