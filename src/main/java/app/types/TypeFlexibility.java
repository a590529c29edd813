/*
 * Three flexibility kinds: inflexible, or a flexible type's upper or lower bound.
 */
package app.types;

public enum TypeFlexibility {

    INFLEXIBLE,
    FLEXIBLE_UPPER_BOUND,
    FLEXIBLE_LOWER_BOUND
}
