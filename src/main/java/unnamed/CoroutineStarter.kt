/*
 * Creates the coroutine for a suspending receiver lambda, routes it through the context's
 * interceptor, and resumes it with Unit so it starts running.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

fun <R, T> (suspend R.() -> T).startCoroutine(receiver: R, completion: Continuation<T>) {
    createCoroutineUnintercepted(
        receiver,
        completion
    ).intercepted().resumeWith(Result.success(Unit))
}
