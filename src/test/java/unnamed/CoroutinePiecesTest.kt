/*
 * Exercises the package's coroutine building blocks. It covers starting a suspend block through an
 * interceptor and a suspend lambda's cached intercepted continuation. It also covers lookup and
 * removal of context elements through plain and polymorphic keys, and a thread pool dispatcher
 * that hands rejected work to a fallback. A counting interceptor tallies interceptions and keeps
 * each continuation handed back for release. This lets a test check that one continuation is
 * intercepted once and released once after completion.
 */
package unnamed

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.ContinuationInterceptor as StdInterceptor

class CoroutinePiecesTest {
    /** Wraps each continuation in a new one, counting interceptions and recording releases. */
    private class CountingInterceptor : AbstractCoroutineContextElement(StdInterceptor), StdInterceptor {
        var intercepted = 0
        val released = mutableListOf<Continuation<*>>()

        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            intercepted++
            return Continuation(continuation.context) { continuation.resumeWith(it) }
        }

        override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
            released += continuation
        }
    }

    @Test
    fun startCoroutineDeliversResultThroughInterceptor() {
        val interceptor = CountingInterceptor()
        var outcome: Result<Int>? = null
        val block: suspend String.() -> Int = { length }
        // Called with "abc" as the receiver, the block returns its length, 3; because the
        // completion's context carries the interceptor, exactly one interception and one release
        // follow.
        block.startCoroutine("abc", Continuation(interceptor) { outcome = it })
        assertEquals(Result.success(3), outcome)
        assertEquals(1, interceptor.intercepted)
        assertEquals(1, interceptor.released.size)
    }

    @Test
    fun suspendLambdaInterceptsOnceAndReleases() {
        val interceptor = CountingInterceptor()
        var outcome: Result<Any?>? = null
        // Arity 0 with a completion whose context holds the interceptor; invokeSuspend returns
        // "done" at once, so a single resume completes the lambda.
        val lambda = object : SuspendLambda(0, Continuation(interceptor) { outcome = it }) {
            override fun invokeSuspend(result: Result<Any?>): Any? = "done"
        }
        val intercepted = lambda.getIntercepted()
        // The intercepted continuation is cached, so a second call returns the same object.
        assertSame(intercepted, lambda.getIntercepted())
        intercepted.resumeWith(Result.success(Unit))
        assertEquals(Result.success("done"), outcome)
        // Completion hands back for release exactly the continuation that was intercepted.
        assertEquals(listOf(intercepted), interceptor.released)
        // After release the cache no longer returns that continuation, and the count staying at 1
        // shows that this later call does not intercept again.
        assertNotSame(intercepted, lambda.getIntercepted())
        assertEquals(1, interceptor.intercepted)
    }

    /**
     * A pass-through interceptor of the package's own interface, which is its own single-element
     * context under ContinuationInterceptor.key.
     */
    private val interceptor = object : ContinuationInterceptor {
        override val key: CoroutineContext.Key<*> get() = ContinuationInterceptor.key
        override fun <T> interceptContinuation(continuation: unnamed.Continuation<T>) = continuation
        override fun releaseContinuation(continuation: unnamed.Continuation<*>) {}
    }

    private object OtherKey : CoroutineContext.Key<CoroutineContext.Element>
    /**
     * SubKey has the interceptor key as its base and casts the element, so lookups through it find
     * the interceptor.
     */
    private object SubKey : BaseContextKey<ContinuationInterceptor, ContinuationInterceptor>(
        ContinuationInterceptor.key, { it as? ContinuationInterceptor })
    /**
     * OtherSubKey's base is OtherKey, which the interceptor does not carry, so lookups through it
     * find nothing.
     */
    private object OtherSubKey : BaseContextKey<CoroutineContext.Element, ContinuationInterceptor>(
        OtherKey, { it as? ContinuationInterceptor })
    /**
     * NoCastKey shares the interceptor's base, but its cast always yields null, so lookups through
     * it find nothing.
     */
    private object NoCastKey : BaseContextKey<ContinuationInterceptor, ContinuationInterceptor>(
        ContinuationInterceptor.key, { null })

    @Test
    fun findElementAndRemoveKeyForPlainAndPolymorphicKeys() {
        val defaults = ContinuationInterceptor.ContinuationInterceptorDefaults
        // findElement returns the element for its own key, or for a polymorphic key whose base
        // matches and whose cast succeeds; otherwise it returns null.
        assertSame(interceptor, defaults.findElement(interceptor, ContinuationInterceptor.key))
        assertSame(interceptor, defaults.findElement(interceptor, SubKey))
        assertNull(defaults.findElement(interceptor, OtherKey))
        assertNull(defaults.findElement(interceptor, OtherSubKey))
        assertNull(defaults.findElement(interceptor, NoCastKey))
        // Removing a matching key from a single-element context leaves EmptyCoroutineContext; keys
        // that do not match leave the element itself.
        assertSame(EmptyCoroutineContext, defaults.removeKey(interceptor, ContinuationInterceptor.key))
        assertSame(EmptyCoroutineContext, defaults.removeKey(interceptor, SubKey))
        for (key in listOf(OtherKey, OtherSubKey, NoCastKey)) assertSame(interceptor, defaults.removeKey(interceptor, key))
    }

    @Test
    fun threadPoolDispatcherRunsOnItsThreadsAndFallsBackOnRejection() {
        val ran = LinkedBlockingQueue<String>()
        val callback = object : Callback {
            override fun getPriority() = 0
            override fun execute() {
                ran += "after " + Thread.currentThread().name
            }
        }
        val release = CountDownLatch(1)
        val dispatcher = ThreadPoolDispatcher(1, 1, "pool")
        // This task blocks the pool's only worker on the latch, so every later submission is
        // rejected until the latch is released.
        dispatcher.dispatchInternal(Runnable { ran += Thread.currentThread().name; release.await() }, callback, false)
        // The worker thread is named with the given prefix followed by -worker-1.
        assertEquals("pool-worker-1", ran.poll(5, SECONDS))
        // Its only thread is busy: both forms are rejected and run on the fallback.
        dispatcher.dispatch(EmptyCoroutineContext, Runnable { ran += Thread.currentThread().name })
        // A rejected plain dispatch runs its task on a DefaultDispatcher worker.
        assertTrue(ran.poll(5, SECONDS)!!.startsWith("DefaultDispatcher-worker-"))
        dispatcher.dispatchInternal(Runnable { ran += "block" }, callback, false)
        // A rejected dispatchInternal still runs its block, and its callback then runs on a
        // fallback worker.
        assertEquals("block", ran.poll(5, SECONDS))
        assertTrue(ran.poll(5, SECONDS)!!.startsWith("after DefaultDispatcher-worker-"))
        release.countDown()
        // Releasing the latch lets the first task finish, after which its callback runs on the
        // pool's own worker.
        assertEquals("after pool-worker-1", ran.poll(5, SECONDS))
    }
}
