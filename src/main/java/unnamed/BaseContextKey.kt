package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * A polymorphic key: it covers itself and the topmost key of its base key, and tryCast narrows an
 * element to E (or null).
 */
abstract class BaseContextKey<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    private val topmostKey: CoroutineContext.Key<*> =
        if (baseKey is BaseContextKey<*, *>) baseKey.topmostKey else baseKey

    fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topmostKey === key

    fun tryCast(element: CoroutineContext.Element): E? = safeCast(element)
}
