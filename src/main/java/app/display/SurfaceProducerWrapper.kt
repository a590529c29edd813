/*
 * Wraps the Flutter SurfaceProducer kept in a SurfaceProducerHolder and exposes its surface,
 * texture id and size; each call re-casts the holder's current producer.
 */
package app.display

import android.view.Surface
import app.texture.SurfaceProducerHolder
import io.flutter.view.TextureRegistry.SurfaceProducer

class SurfaceProducerWrapper(@JvmField val producerHolder: SurfaceProducerHolder) {
    fun getSurface(): Surface {
        return (producerHolder.producer as SurfaceProducer).surface
    }

    val textureId: Long
        get() = (producerHolder.producer as SurfaceProducer).id()

    fun setSize(width: Int, height: Int) {
        (producerHolder.producer as SurfaceProducer).setSize(width, height)
    }

    fun release() {
        (producerHolder.producer as SurfaceProducer).release()
        // With the producer cleared, any later call on this wrapper throws at its cast.
        producerHolder.producer = null
    }
}
