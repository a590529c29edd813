/*
 * Turns an icon resource into WebP bytes. loadIcon fetches the drawable for the density held in
 * imageSize.height, and toBytes draws it into a bitmap whose sides are both imageSize.width.
 * toBytes then encodes it through the compress lambda, which here only forwards to
 * Bitmap.compress.
 */
package app.plugin

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import app.installer.ImageSize
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Renders app icons at one [ImageSize]: its width in pixels, drawn from the density given as its
 * height.
 */
class IconCache(private val context: android.content.Context, val imageSize: ImageSize) {
    val backgroundPaint = Paint().apply { color = Color.TRANSPARENT }
    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    /**
     * The icon as image bytes, or null when the resource holds none.
     */
    fun loadIcon(resources: Resources, iconRes: Int): ByteArray? {
        // A missing resource id is caught and becomes a null drawable, which toBytes answers with
        // null instead of throwing.
        val drawable = try {
            resources.getDrawableForDensity(iconRes, imageSize.height, context.theme)
        } catch (_: Resources.NotFoundException) {
            null
        }
        // Both sides come from imageSize.width, so the bytes are always square whatever the
        // drawable's own shape.
        return drawable.toBytes(imageSize.width, imageSize.width) { stream, quality, format ->
            compress(format, quality, stream)
        }
    }
}

/**
 * Draws the drawable into a bitmap of the given size and hands it to [compress] with the stream,
 * the quality and the format to write; null for a null drawable.
 */
fun Drawable?.toBytes(
    width: Int = this?.intrinsicWidth ?: 0,
    height: Int = this?.intrinsicHeight ?: 0,
    compress: Bitmap.(OutputStream, Int, Bitmap.CompressFormat) -> Boolean,
): ByteArray? {
    if (this == null) return null
    // A side below 1, such as the 0 default of a drawable without an intrinsic size, is raised to
    // 1 because createBitmap rejects zero sizes.
    val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    setBounds(0, 0, bitmap.width, bitmap.height)
    draw(Canvas(bitmap))
    val stream = ByteArrayOutputStream()
    @Suppress("DEPRECATION")
    val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSLESS else Bitmap.CompressFormat.WEBP
    bitmap.compress(stream, 100, format)
    return stream.toByteArray()
}
