package unnamed

/**
 * Adds items in iteration order and returns the same destination. A set destination drops
 * duplicates.
 */
fun <T, C : MutableCollection<in T>> SequenceSource<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

/**
 * Collects into an ArrayList before handing it on as read-only.
 */
fun <T> SequenceSource<T>.toList(): List<T> {
    return this.toMutableList().optimizeReadOnlyList()
}

fun <T> SequenceSource<T>.toMutableList(): MutableList<T> {
    return toCollection(ArrayList<T>())
}

/**
 * An empty list becomes emptyList(), a single element a listOf(it); a longer list is returned as is.
 */
internal fun <T> List<T>.optimizeReadOnlyList(): List<T> = when (size) {
    0 -> emptyList()
    1 -> listOf(this[0])
    else -> this
}
