/*
 * Holds a view's requested width, height and scaling factor; scale, densityScale, baseWidth and
 * baseHeight return the stored values unchanged.
 */
package app.appview

/**
 * The size and density scale a platform view asks for.
 */
data class DisplaySettings(
    val viewId: Int,
    val width: Double,
    val height: Double,
    val scalingFactor: Double,
) {
    val scale: Double
        get() = scalingFactor

    fun densityScale(): Double = scalingFactor

    fun baseWidth(): Double = width

    fun baseHeight(): Double = height
}
