package app.display

/**
 * Two values, x then y, that IntegerCallbackAdapter opcode 2 passes on after the id it receives;
 * its AppStartAction (kind 2) reports them as the texture's width and height.
 */
class OffsetPair(@JvmField val x: Double, @JvmField val y: Double)
