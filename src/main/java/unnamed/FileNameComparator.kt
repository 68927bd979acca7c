package unnamed

import java.io.File

/**
 * Orders files by name, ignoring case.
 */
class FileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = o1.name.compareTo(o2.name, ignoreCase = true)
}
