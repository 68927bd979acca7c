package unnamed

import java.util.concurrent.TimeUnit

/**
 * Pool settings used when ThreadPoolDispatcher is built without them.
 */
internal object SchedulerDefaults {
    val CORE_POOL_SIZE: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    val MAX_POOL_SIZE: Int = (Runtime.getRuntime().availableProcessors() * 128).coerceAtLeast(CORE_POOL_SIZE)
    val IDLE_WORKER_KEEP_ALIVE_NS: Long = TimeUnit.SECONDS.toNanos(60)
}
