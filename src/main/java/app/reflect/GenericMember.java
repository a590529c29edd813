package app.reflect;

import java.util.ArrayList;

/**
 * Element that declares type parameters, returned as a raw list.
 */
public interface GenericMember extends TypedElement {

    ArrayList getTypeParameters();
}
