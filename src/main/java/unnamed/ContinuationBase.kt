/*
 * Caches the continuation that the context's ContinuationInterceptor wraps this one in, so
 * getIntercepted asks the interceptor only while the cache is empty, and releaseIntercepted hands
 * that wrapper back before setting the cache to Unintercepted.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class ContinuationBase(
        completion: Continuation<Any?>?,
        private val _context: CoroutineContext?)
    : BaseContinuation(completion) {

    /**
     * Takes the context from the completion; a null completion leaves it null, and reading context
     * then throws.
     */
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)
    override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null
    protected override fun releaseIntercepted() {
        val intercepted = intercepted
        // Nothing is released when interception returned this continuation itself.
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = Unintercepted
    }

    fun getIntercepted(): Continuation<Any?> =
            intercepted
                    ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
                            .also { intercepted = it }
}
