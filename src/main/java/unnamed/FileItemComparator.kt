package unnamed

/**
 * Orders by file name, ignoring case.
 */
class FileItemComparator : Comparator<FileItem> {
    override fun compare(o1: FileItem, o2: FileItem): Int =
        o1.path.substringAfterLast('/').compareTo(o2.path.substringAfterLast('/'), ignoreCase = true)
}
