package app.reflect;

import annotations.AnnotationResult;
import names.AnnotationRequest;

import java.util.Collection;

/**
 * Element whose annotations can be listed or looked up per request.
 */
public interface AnnotatedMember extends TypedElement {

    Collection getAnnotations();

    AnnotationResult resolve(AnnotationRequest annotationRequest);
}
