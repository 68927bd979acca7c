/*
 * Anything that supplies an iterator, which the operator makes usable in for loops.
 */
package unnamed

interface SequenceSource<out T> {
    operator fun iterator(): Iterator<T>
}
