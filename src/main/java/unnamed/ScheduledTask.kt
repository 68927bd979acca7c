/*
 * Runnable base holding a mutable millisecond timeout and a callback; the no-argument constructor
 * uses 0 and DefaultCallback.
 */
package unnamed

abstract class ScheduledTask(
    @JvmField var timeoutMillis: Long,
    @JvmField var callback: Callback
) : Runnable {
    constructor() : this(0L, DefaultCallback)
}
