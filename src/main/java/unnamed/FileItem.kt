package unnamed

import android.net.Uri

/**
 * One row of the file lists. A header carries "list-header" as its mime type and its title as its
 * path; placeholder is the drawable shown until the thumbnail loads.
 */
class FileItem(val mimeType: String, val path: String, val placeholder: Int, val uri: Uri?) {
    /**
     * Set only on duplicate groups: every equal copy, the first standing for the group.
     */
    @JvmField
    var duplicates: List<DuplicateEntry>? = null

    val isHeader: Boolean get() = mimeType == "list-header"

    val isFooter: Boolean get() = mimeType == "list-footer"
}
