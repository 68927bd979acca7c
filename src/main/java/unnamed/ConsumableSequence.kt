/*
 * Wraps a SequenceSource so it can be iterated only once: the atomic swap to null makes any later
 * iterator() call throw, even across threads.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference

internal class ConsumableSequence<out T>(sequence: SequenceSource<T>) : SequenceSource<T> {
    private val sequenceRef = AtomicReference<SequenceSource<T>?>(sequence)

    override fun iterator(): Iterator<T> {
        val seq = sequenceRef.getAndSet(null) ?: throw IllegalStateException("This sequence can be consumed only once.")
        return seq.iterator()
    }

}
