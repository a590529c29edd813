package jvm.annotations

import annotationtypes.AnnotationTypeRef
import annotationnames.AnnotationNames

object JvmAnnotationTypes {
    @JvmField
    val NULLABILITY_ANNOTATION: AnnotationTypeRef = AnnotationTypeRef(AnnotationNames.ENHANCED_NULLABILITY_ANNOTATION)
    @JvmField
    val MUTABILITY_ANNOTATION: AnnotationTypeRef = AnnotationTypeRef(AnnotationNames.ENHANCED_MUTABILITY_ANNOTATION)
}
