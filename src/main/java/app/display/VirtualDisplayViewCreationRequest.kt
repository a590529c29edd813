/*
 * Carries a Flutter view-creation request; createView reads viewId, logicalWidth, logicalHeight
 * and scale.
 */
package app.display

import java.nio.ByteBuffer

data class VirtualDisplayViewCreationRequest(
    val viewId: Int,
    val viewType: String,
    val logicalWidth: Double,
    val logicalHeight: Double,
    val direction: Int,
    val scale: Double,
    val params: ByteBuffer?,
)
