/*
 * Checks four small types of the package, one behaviour each: null ordering in a comparator,
 * exact-case equality of encoding names, the defaults of a prioritized wrapper, and attaching a
 * suppressed exception.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmallJavaTypesTest {
    @Test
    public void nullsFirstComparatorPutsNullFirst() {
        // Two nulls compare equal, a null sorts before any value, and two values keep their
        // natural order.
        assertEquals(0, NullsFirstComparator.<String>compare(null, null));
        assertTrue(NullsFirstComparator.compare(null, "a") < 0);
        assertTrue(NullsFirstComparator.compare("a", null) > 0);
        assertTrue(NullsFirstComparator.compare("a", "b") < 0);
    }

    @Test
    public void encodingComparesNamesExactly() {
        assertEquals(Encoding.of("utf-8"), Encoding.of("utf-8"));
        assertEquals(Encoding.of("utf-8").hashCode(), Encoding.of("utf-8").hashCode());
        // Names compare case-sensitively, so utf-8 and UTF-8 are different encodings.
        assertNotEquals(Encoding.of("utf-8"), Encoding.of("UTF-8"));
        assertThrows(NullPointerException.class, () -> Encoding.of(null));
    }

    @Test
    public void prioritizedOfWrapsWithNullCodeAndHighestPriority() {
        Prioritized<String> prioritized = Prioritized.of("x");
        assertNull(prioritized.getCode());
        assertEquals(SortPriority.HIGHEST, prioritized.getPriority());
        // Equality follows the wrapped value.
        assertEquals(Prioritized.of("x"), prioritized);
        assertNotEquals(Prioritized.of("y"), prioritized);
    }

    @Test
    public void addSuppressedAttachesTheException() {
        Throwable cause = new Exception("cause"), other = new Exception("other");
        new SuppressionUtil().addSuppressed(cause, other);
        // The cause ends up with exactly one suppressed exception, the other one.
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
    }
}
