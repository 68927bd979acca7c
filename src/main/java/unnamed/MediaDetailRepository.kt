/*
 * Builds one flat FileItem list for the given folder paths on Dispatchers.IO, with received files
 * first and files from each path's Sent subfolder after them. When sorting is on, each non-empty
 * group is sorted with FileItemComparator and gets a header item carrying the received or sent
 * label. loadDuplicates looks only at the first path.
 */
package unnamed

import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaDetailRepository(private val fileSystemApi: DocumentRepository, private val filenames: List<String>?, private val sortResults: Boolean, private val placeholderImage: Int, private val received: String, private val sent: String) {
    private val sentFolder = "Sent"
    private val privateFolder = "Private"

    /**
     * Joins with exactly one slash, so ("a/", "Sent") and ("a", "Sent") both give "a/Sent".
     */
    private fun appendPath(path: String, child: String) = if (path.endsWith("/")) path + child else "$path/$child"

    private fun isVoiceNoteFolderPath(path: String): Boolean {
        // The second check accepts the same voice-note folder written without its trailing slash.
        return path.endsWith("WhatsApp/Media/WhatsApp Voice Notes/") || "$path/".endsWith("WhatsApp/Media/WhatsApp Voice Notes/")
    }

    suspend fun loadDetails(): MutableList<FileItem> = withContext(Dispatchers.IO) {
        val arrayList: MutableList<FileItem> = mutableListOf()
        // No paths means an empty list, with no headers and no listing calls.
        if (filenames == null) {
            return@withContext arrayList
        }
        for (path in filenames) {
            // Voice-note folders are read with listFiles and skip the Private subfolder that every
            // other path also reads.
            if (isVoiceNoteFolderPath(path)) {
                arrayList.addAll(fileSystemApi.listFiles(path).map {
                    FileItem(it.mimeType, it.path, placeholderImage, it.uri)
                })
            } else {
                var fileItems = fileSystemApi.listFilesInFolder(path).map {
                    FileItem(it.mimeType, it.path, placeholderImage, it.uri)
                }
                arrayList.addAll(fileItems)

                fileItems = fileSystemApi.listFilesInFolder(appendPath(path, privateFolder)).map {
                    FileItem(it.mimeType, it.path, placeholderImage, it.uri)
                }
                arrayList.addAll(fileItems)
            }
        }
        // received items and their header end here; sent items follow
        var sortLeftIndex = arrayList.size
        // The header goes in after sorting so it stays at index 0, and sortLeftIndex moves up by
        // one to keep pointing past it. For example, 3 received items give sortLeftIndex 3, then 4
        // after the header, so sent items start at index 4.
        if (arrayList.size > 0 && sortResults) {
            Collections.sort(arrayList, FileItemComparator())
            arrayList.add(0, FileItem("list-header", received, 0, null))
            sortLeftIndex++
        }
        for (path in filenames) {
            val sentFiles = fileSystemApi.listFiles(appendPath(path, sentFolder))
            arrayList.addAll(sentFiles.map {
                FileItem(it.mimeType, it.path, placeholderImage, it.uri)
            })
        }
        if (arrayList.size - sortLeftIndex > 0 && sortResults) {
            // Sorting only the subList leaves the received block and its header where they are.
            Collections.sort(arrayList.subList(sortLeftIndex, arrayList.size), FileItemComparator())
            arrayList.add(sortLeftIndex, FileItem("list-header", sent, 0, null))
        }
        return@withContext arrayList
    }

    /**
     * When filenames is null or empty, an empty map is returned.
     */
    suspend fun loadDuplicates() = withContext(Dispatchers.IO) {
        if (filenames != null && filenames.isNotEmpty()) {
            return@withContext fileSystemApi.findDuplicates(filenames[0])
        }
        return@withContext HashMap<String, List<DuplicateEntry>>()
    }
}
