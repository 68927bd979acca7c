package unnamed

/**
 * One scanned file: MainActivity adds its size to every category whose folder holds the path.
 */
data class FolderSummary(
        val path: String,
        val size: Long
)
