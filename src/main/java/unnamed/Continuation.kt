/*
 * A resumable computation that carries a coroutine context and takes a single resume with a
 * success-or-failure Result.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

interface Continuation<in T> {
    val context: CoroutineContext
    fun resumeWith(result: Result<T>)
}
