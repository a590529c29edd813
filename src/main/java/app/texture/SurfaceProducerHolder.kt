/*
 * surfaceProducer reads the public mutable field, so both always give the same value.
 */
package app.texture

/**
 * Holds the Flutter SurfaceProducer behind a SurfaceProducerWrapper; null once released.
 */
class SurfaceProducerHolder(@JvmField var producer: Any?) {
    val surfaceProducer: Any?
        get() = producer
}
