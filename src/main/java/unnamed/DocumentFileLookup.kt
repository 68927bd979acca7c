/*
 * Wraps one document URI, not a tree, as a DocumentFile that may be null.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object DocumentFileLookup {
    fun find(context: Context, uri: Uri): DocumentFile? =
        DocumentFile.fromSingleUri(context, uri)
}
