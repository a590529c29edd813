/*
 * Element that lists its type parameters.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaElement;

import java.util.ArrayList;

public interface GenericMember extends JavaElement {

    ArrayList getTypeParameters();
}
