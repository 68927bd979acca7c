/*
 * Checks a sequence that can be iterated only once and an int progression iterator. Collecting the
 * sequence drains its source, so asking for a second iterator throws. Empty and collected lists
 * come back in fixed, read-only shapes.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesAndSmallTypesTest {
    private fun <T> source(vararg items: T) = ConsumableSequence(object : SequenceSource<T> {
        override fun iterator() = items.iterator()
    })

    @Test
    fun consumableSequenceIsCollectedOnce() {
        val sequence = source(1, 2, 2)
        assertEquals(listOf(1, 2, 2), sequence.toMutableList())
        assertThrows(IllegalStateException::class.java) { sequence.iterator() }
        assertEquals(setOf(1, 2), source(1, 2, 2).toCollection(LinkedHashSet()))
        assertEquals(listOf(1, 2, 3), source(1, 2, 3).toList())
        // An empty source yields the shared empty list instance rather than a new list.
        assertSame(emptyList<Int>(), source<Int>().toList())
        // The collected list is read-only, so adding to it throws.
        assertThrows(UnsupportedOperationException::class.java) { (source(1).toList() as MutableList<Int>).add(2) }
    }

    @Test
    fun intProgressionIteratorStepsToLast() {
        // Stepping stops on the last value: from 1 by 3 it reaches 7, and from 7 by -3 it reaches
        // 1.
        assertEquals(listOf(1, 4, 7), IntProgressionIterator(1, 7, 3).asSequence().toList())
        assertEquals(listOf(7, 4, 1), IntProgressionIterator(7, 1, -3).asSequence().toList())
        // A start past the end with a positive step is empty, so the first nextInt throws.
        assertThrows(NoSuchElementException::class.java) { IntProgressionIterator(5, 1, 1).nextInt() }
    }
}
