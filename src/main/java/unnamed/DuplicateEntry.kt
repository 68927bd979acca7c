package unnamed

import android.net.Uri

/**
 * One file as a data store lists it; uri is null for java.io.File paths.
 */
data class DuplicateEntry(
        val path: String,
        val mimeType: String,
        val size: Long,
        val uri: Uri?
)
