/*
 * A concrete subclass of NullsFirstComparator that adds nothing to what it inherits.
 */
package unnamed

class NullsFirstComparatorAdapter : NullsFirstComparator()
