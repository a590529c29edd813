/*
 * Holds two shared AnnotationTypeRef constants that wrap the Kotlin reflection names of the
 * enhanced nullability and enhanced mutability annotations.
 */
package jvm.annotations

import annotationtypes.AnnotationTypeRef
import kotlin.reflect.jvm.internal.impl.load.java.JvmAnnotationNames

object JvmAnnotationTypes {
    @JvmField
    val NULLABILITY_ANNOTATION: AnnotationTypeRef = AnnotationTypeRef(JvmAnnotationNames.ENHANCED_NULLABILITY_ANNOTATION)
    @JvmField
    val MUTABILITY_ANNOTATION: AnnotationTypeRef = AnnotationTypeRef(JvmAnnotationNames.ENHANCED_MUTABILITY_ANNOTATION)
}
