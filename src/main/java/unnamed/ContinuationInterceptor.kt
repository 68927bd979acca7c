/*
 * Declares a coroutine context element that wraps continuations and later releases them, keyed by
 * one shared InterceptorKey. The nested defaults object supplies the element's lookup and removal
 * logic. Both functions accept either that exact key or a BaseContextKey that claims the
 * interceptor's key as a sub key and can cast the interceptor. findElement returns the interceptor
 * or null. removeKey returns an empty context on a match and otherwise returns the interceptor
 * unchanged.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

interface ContinuationInterceptor : CoroutineContext.Element {
    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    fun releaseContinuation(continuation: Continuation<*>)

    companion object {
        @JvmField
        val key: InterceptorKey = InterceptorKey.instance
    }

    // Shared lookup and removal logic for interceptors stored in a context.
    object ContinuationInterceptorDefaults {
        @JvmStatic
        fun <E : CoroutineContext.Element> findElement(
            interceptor: ContinuationInterceptor,
            key: CoroutineContext.Key<E>
        ): E? {
            // A polymorphic key matches only if the interceptor's own key is its sub key and
            // tryCast succeeds; as? turns a failed cast into null.
            if (key is BaseContextKey<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val element =
                    (if (key.isSubKey(interceptor.key)) key.tryCast(interceptor) else null) as? E
                return element
            }
            // A plain key matches only by identity with the shared InterceptorKey instance.
            @Suppress("UNCHECKED_CAST")
            return if (ContinuationInterceptor.key === key) (interceptor as E) else null
        }

        @JvmStatic
        fun removeKey(interceptor: ContinuationInterceptor, key: CoroutineContext.Key<*>): CoroutineContext {
            // The interceptor is removed only when both the sub key check and the cast succeed; if
            // either fails, it stays.
            if (key is BaseContextKey<*, *>) {
                return if (!key.isSubKey(interceptor.key) || key.tryCast(
                        interceptor
                    ) == null
                ) interceptor else EmptyCoroutineContext
            }
            return if (ContinuationInterceptor.key === key) EmptyCoroutineContext else interceptor
        }
    }

    /**
     * The constructor is private and only the instance below is created, so the identity
     * comparisons above are reliable.
     */
    class InterceptorKey private constructor() :
        CoroutineContext.Key<ContinuationInterceptor> {
        companion object {
            @JvmField
            val instance: InterceptorKey = InterceptorKey()
        }
    }
}
