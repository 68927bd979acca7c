package unnamed

/**
 * A change to the list item at position, for the file at path.
 */
data class PositionEvent(
        val path: String,
        val position: Int
)
