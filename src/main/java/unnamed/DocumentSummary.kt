/*
 * One row from a child-documents query, with the document's tree-based URI.
 */
package unnamed

import android.net.Uri

data class DocumentSummary(
        val id: String,
        val displayName: String,
        val mimeType: String,
        val size: Long,
        val uri: Uri
)
