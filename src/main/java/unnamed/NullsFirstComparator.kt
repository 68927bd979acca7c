/*
 * A static compare that orders null before any non-null value and otherwise uses compareTo;
 * identical references, including two nulls, give 0.
 */
package unnamed

open class NullsFirstComparator {
    companion object {
        @JvmStatic
        fun <T : Comparable<T>?> compare(o1: T, o2: T): Int {
            if (o1 === o2) {
                return 0
            }

            if (o1 == null) {
                return -1
            }

            return if (o2 == null) {
                1
            } else o1.compareTo(o2)
        }
    }
}
