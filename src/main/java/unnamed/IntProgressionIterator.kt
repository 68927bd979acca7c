/*
 * Walks start toward last by step, yielding last and then stopping. It stops only when last is
 * returned, so last must lie a whole number of steps from start.
 */
package unnamed

import java.util.NoSuchElementException

class IntProgressionIterator(start: Int, private val last: Int, private val step: Int) : IntIterator() {
    private var hasNext: Boolean = if (step > 0) start <= last else start >= last
    private var next = if (hasNext) start else last

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        if (value == last) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next = value + step
        }
        return value
    }
}
