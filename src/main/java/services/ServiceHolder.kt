package services

/**
 * A service of the log monitor: [context] holds the handler of the thread its lines are posted
 * to, [sink] the channel they are sent on. [gmsHandle] is the Play-services handle of that branch.
 */
class ServiceHolder(
    @JvmField val context: Any?,
    @JvmField val sink: Any?,
    @JvmField val gmsHandle: Any? = null,
)
