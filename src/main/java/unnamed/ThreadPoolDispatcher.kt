/*
 * A coroutine dispatcher backed by a TaskScheduler built from the pool sizes, keep-alive time and
 * name given at construction. Both dispatch paths hand work to that scheduler, and when it throws
 * RejectedExecutionException they pass the work to Dispatchers.Default. The secondary constructor
 * fills in the SchedulerDefaults values.
 */
package unnamed

import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal open class ThreadPoolDispatcher(
    private val corePoolSize: Int,
    private val maxPoolSize: Int,
    private val idleWorkerKeepAliveNs: Long,
    private val schedulerName: String
) : CoroutineDispatcher() {

    /**
     * This is built during construction after the primary constructor's properties are set, since
     * createScheduler reads all four of them.
     */
    private var scheduler = createScheduler()

    constructor(
        corePoolSize: Int = SchedulerDefaults.CORE_POOL_SIZE,
        maxPoolSize: Int = SchedulerDefaults.MAX_POOL_SIZE,
        schedulerName: String = "DefaultDispatcher"
    ) : this(corePoolSize, maxPoolSize, SchedulerDefaults.IDLE_WORKER_KEEP_ALIVE_NS, schedulerName = schedulerName)

    private fun createScheduler() = TaskScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)

    // when the scheduler rejects the task, it is handed to the fallback executor
    override fun dispatch(context: CoroutineContext, block: Runnable) = try {
        scheduler.dispatch(block)
    } catch (e: RejectedExecutionException) {
        Dispatchers.Default.dispatch(context, block)
    }

    /**
     * Passes the callback and tail-dispatch flag through to the scheduler. On rejection, block and
     * taskContext are first combined into one task by createTask, because the fallback dispatcher
     * accepts only a Runnable.
     */
    fun dispatchInternal(block: Runnable, taskContext: Callback, tailDispatch: Boolean) = try {
        scheduler.dispatch(block, taskContext, tailDispatch)
    } catch (e: RejectedExecutionException) {
        Dispatchers.Default.dispatch(EmptyCoroutineContext, scheduler.createTask(block, taskContext))
    }
}
