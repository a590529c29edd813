package app.types;

import app.annotations.AnnotationRequest;

/**
 * Abstract, so it cannot be instantiated and only holds shared constants.
 */
public abstract class JavaClassRefs {

    public static final AnnotationRequest JAVA_LANG_CLASS = new AnnotationRequest("java.lang.Class");
}
