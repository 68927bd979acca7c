package unnamed

/**
 * The paths deleted and the bytes they held.
 */
data class DeleteResult(
        val paths: MutableList<String>,
        var size: Long
)
