package unnamed

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A thread pool of at most maxPoolSize daemon threads named "<schedulerName>-worker-<n>". Tasks are
 * handed straight to a free or new thread; when all threads are busy, dispatch throws
 * RejectedExecutionException.
 */
internal class TaskScheduler(
    corePoolSize: Int,
    maxPoolSize: Int,
    idleWorkerKeepAliveNs: Long,
    schedulerName: String
) {
    private val workerCount = AtomicInteger()
    private val pool = ThreadPoolExecutor(
        corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, TimeUnit.NANOSECONDS, SynchronousQueue()
    ) { runnable ->
        Thread(runnable, "$schedulerName-worker-${workerCount.incrementAndGet()}").apply { isDaemon = true }
    }

    fun dispatch(block: Runnable, taskContext: Callback = DefaultCallback, tailDispatch: Boolean = false) {
        pool.execute(createTask(block, taskContext))
    }

    /**
     * The task runs block, then the callback's execute().
     */
    fun createTask(block: Runnable, taskContext: Callback): ScheduledTask =
        object : ScheduledTask(0L, taskContext) {
            override fun run() {
                try {
                    block.run()
                } finally {
                    callback.execute()
                }
            }
        }
}
