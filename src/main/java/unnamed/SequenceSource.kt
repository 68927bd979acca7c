package unnamed

/**
 * A source of iterators; ConsumableSequence allows only one iterator() call.
 */
internal interface SequenceSource<out T> {
    fun iterator(): Iterator<T>
}
