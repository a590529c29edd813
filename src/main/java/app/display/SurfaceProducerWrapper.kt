package app.display

import android.view.Surface
import app.texture.SurfaceProducerHolder
import io.flutter.view.TextureRegistry.SurfaceProducer

class SurfaceProducerWrapper(@JvmField val producerHolder: SurfaceProducerHolder) {
    fun getSurface2(): Surface {
        return (producerHolder.producer as SurfaceProducer).surface
    }

    val textureId: Long
        get() = (producerHolder.producer as SurfaceProducer).id()

    fun setSize2(width: Int, height: Int) {
        (producerHolder.producer as SurfaceProducer).setSize(width, height)
    }

    fun release2() {
        (producerHolder.producer as SurfaceProducer).release()
        // Clearing the holder means any later call here fails the cast instead of reaching a
        // released producer.
        producerHolder.producer = null
    }

    fun getSurface(): Surface = getSurface2()

    fun setSize(width: Int, height: Int) = setSize2(width, height)

    fun release() = release2()
}
