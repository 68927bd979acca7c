/*
 * Indexes documents under the app's first persisted tree permission into an in-memory list and
 * answers file queries from it. loadPersistedRoots fills summaries by walking the tree with
 * DocumentsContract child queries, and the listing and size methods call it before reading.
 * Deletion goes through DocumentFileLookup and drops the deleted entries from the list. Duplicates
 * are grouped by size, then by FileHasher's MD5. Paths are matched against document ids by
 * substring or suffix tests.
 */
package unnamed

import android.app.Application
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import java.io.Closeable

class DocumentApi(private val application: Application) : DocumentRepository {

    /**
     * Every document found under the root, directories included; deleteMatching removes deleted
     * entries.
     */
    private val summaries = mutableListOf<DocumentSummary>()

    /**
     * Closes a non-null receiver and swallows checked exceptions such as IOException, while
     * RuntimeExceptions still propagate.
     */
    private fun Closeable?.closeQuietly() {
        try {
            this?.close()
        } catch (ex: RuntimeException) {
            throw ex
        } catch (ex: Exception) {
        }
    }

    private fun loadPersistedRoots() {
        val resolver = application.contentResolver
        val roots = resolver.persistedUriPermissions
        // Loads only while the cache is empty, so later calls reuse it; an empty tree leaves it
        // empty and is walked again on the next call.
        if (summaries.isEmpty() && roots.isNotEmpty()) {
            summaries.addAll(listAllDocuments(roots[0].uri))
        }
    }

    /**
     * Runs deleteMatching per path in order, concatenating deleted ids and adding sizes; an empty
     * list yields no ids and size 0.
     */
    override suspend fun delete(paths: List<String>): DeleteResult =
        paths.map { deleteMatching(it) }
            .fold(DeleteResult(ArrayList(), 0)) { acc, r -> DeleteResult(ArrayList(acc.paths + r.paths), acc.size + r.size) }
    /**
     * A path ending in "/" matches anywhere in the id; otherwise the id must end with it. Only
     * non-directory entries whose document still exists are deleted, then counted and dropped from
     * the cache.
     */
    override suspend fun deleteMatching(path: String): DeleteResult {
        val result = DeleteResult(mutableListOf(), 0)
        // Removal waits until after the loop, because removing from summaries during forEach would
        // throw ConcurrentModificationException.
        val toRemove = mutableListOf<DocumentSummary>()
        if (path.endsWith("/")) {
            summaries.forEach { s ->
                if (path in s.id &&
                    DocumentsContract.Document.MIME_TYPE_DIR != s.mimeType
                ) {
                    val file = DocumentFileLookup.find(application, s.uri)
                    // A missing file or a failed delete leaves the entry uncounted and still
                    // cached.
                    if (file != null && file.exists() && file.delete()) {
                        result.paths.add(s.id)
                        result.size += s.size
                        toRemove.add(s)
                    }
                }
            }
        } else {
            summaries.forEach { s ->
                if (s.id.endsWith(path) &&
                    DocumentsContract.Document.MIME_TYPE_DIR != s.mimeType
                ) {
                    val file = DocumentFileLookup.find(application, s.uri)
                    if (file != null && file.exists() && file.delete()) {
                        result.paths.add(s.id)
                        result.size += s.size
                        toRemove.add(s)
                    }
                }
            }
        }
        summaries.removeAll(toRemove)
        return result
    }

    override fun getDuration(path: String): Int {
        // Exact id match; an unknown path returns 0 without creating a retriever.
        summaries.firstOrNull { it.id == path }?.let {
            return try {
                MediaMetadataRetriever().run {
                    val duration = try {
                        setDataSource(application, it.uri)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    } finally {
                        // Runs even when setDataSource or extractMetadata throws; that exception
                        // then reaches the outer catch and yields 0.
                        release()
                    }
                    // The duration is milliseconds as text; null or blank gives 0, and a
                    // non-numeric value throws NumberFormatException, caught below as 0.
                    duration
                        ?.takeIf { d -> d.isNotBlank() }
                        ?.toInt()
                        ?: 0
                }
            } catch (ex: Exception) {
                0
            }
        } ?: run {
            return 0
        }
    }

    private fun queryChildren(uri: Uri): List<DocumentSummary> {
        val resolver = application.contentResolver
        val childrenUri = try {
            // A tree URI with no document id makes getDocumentId throw, so the tree's root
            // document id is used instead.
            DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        } catch (ex: Exception) {
            DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
        }

        // This order fixes the cursor indexes 0 to 3 read below.
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        )

        val result = mutableListOf<DocumentSummary>()

        var cursor: Cursor? = null
        try {
            // With a null cursor or any failure while reading, the empty catch ends the loop and
            // the rows added so far are returned.
            cursor = resolver.query(childrenUri!!, projection, null, null, null)

            while (cursor!!.moveToNext()) {
                val documentId = cursor.getString(0)
                val displayName = cursor.getString(1)
                val mimeType = cursor.getString(2)
                val size = cursor.getLong(3)
                val documentUri =
                    DocumentsContract.buildDocumentUriUsingTree(uri, documentId)
                // Hidden entries are skipped
                if (!displayName.startsWith(".")) {
                    result.add(
                        DocumentSummary(
                            documentId, displayName,
                            mimeType, size, documentUri
                        )
                    )
                }
            }
        } catch (ex: Exception) {
        } finally {
            cursor.closeQuietly()
        }
        return result
    }

    /**
     * Direct children come first, then each directory's descendants; a root with folder A holding
     * x, plus file b, gives A, b, x.
     */
    private fun listAllDocuments(uri: Uri): List<DocumentSummary> {
        val result = mutableListOf<DocumentSummary>()
        result.addAll(queryChildren(uri))
        val children = mutableListOf<DocumentSummary>()
        result.forEach {
            if (DocumentsContract.Document.MIME_TYPE_DIR == it.mimeType) {
                children.addAll(listAllDocuments(it.uri))
            }
        }
        result.addAll(children)
        return result
    }

    override fun listFiles(path: String): List<DuplicateEntry> {
        loadPersistedRoots()
        val filtered = summaries
            .filter { DocumentsContract.Document.MIME_TYPE_DIR != it.mimeType }
            .filter { path in it.id }
        return filtered
            .map {
                DuplicateEntry(it.id, it.mimeType, it.size, it.uri)
            }
    }

    override fun findDuplicates(path: String): HashMap<String, List<DuplicateEntry>> {
        // Group by size first, hash only the groups with more than one file
        val maps = hashMapOf<Long, ArrayList<DuplicateEntry>>()
        // Entries without a uri are not grouped, though their size still gets an empty list.
        for (i in listFiles(path)) {
            if (!maps.containsKey(i.size)) {
                maps[i.size] = ArrayList()
            }
            val uri = i.uri
            if (uri != null) {
                maps[i.size]?.add(i)
            }
        }

        val resolver = application.contentResolver
        val noDupeMaps = hashMapOf<String, List<DuplicateEntry>>()
        maps.keys.forEach { size ->
            val files = maps[size]
            // A size held by one file cannot have a duplicate, so it is never hashed.
            if (files != null && files.size > 1) {
                files.forEach {
                    val uri: Uri = it.uri!!
                    // The returned map also holds hashes with only one file, so a duplicate is a
                    // key whose list has two or more entries.
                    val md5 = FileHasher.md5(resolver.openInputStream(uri))
                    if (!noDupeMaps.containsKey(md5)) {
                        noDupeMaps[md5] = ArrayList()
                    }
                    (noDupeMaps[md5] as? ArrayList<DuplicateEntry>)?.add(it)
                }
            }
        }
        return noDupeMaps
    }

    override fun totalSize(paths: List<String>): Long =
        paths.sumOf(::sizeOf)

    override fun containsAllPaths(uri: Uri, requiredPaths: List<String>): Boolean =
        queryChildren(uri).map { it.id }
            .run {
                val found = mutableListOf<String>()
                requiredPaths.forEach { r ->
                    if (any { it.endsWith(r) || "$it/".endsWith(r) }) {
                        found.add(r)
                    }
                }
                // Each repeated required path counts again when found, and an empty list returns
                // true.
                found.size == requiredPaths.size
            }

    /**
     * Returns child unchanged; parent is ignored.
     */
    override fun joinPath(parent: String, child: String): String =
        child

    /**
     * Keeps only files directly inside the folder: path "Music" or "Music/" keeps
     * "primary:Music/a.mp3", where Music ends at index 13, its last slash, but not
     * "primary:Music/Live/b.mp3".
     */
    override fun listFilesInFolder(path: String): List<DuplicateEntry> {
        loadPersistedRoots()
        return summaries
            .filter { DocumentsContract.Document.MIME_TYPE_DIR != it.mimeType }
            .filter { endsWithSegment(it.id, path) }
            .map {
                DuplicateEntry(it.id, it.mimeType, it.size, it.uri)
            }
    }

    // True when the id contains the segment and its last '/' sits at the segment's end
    private fun endsWithSegment(id: String, segment: String): Boolean =
        segment in id &&
            (id.lastIndexOf("/") == id.indexOf(segment) + segment.length - 1 ||
                id.lastIndexOf("/") == id.indexOf(segment) + segment.length)

    /**
     * Sums non-directory entries whose id contains path; totalSize adds this per path, so
     * overlapping paths count shared files twice.
     */
    override fun sizeOf(path: String): Long {
        loadPersistedRoots()
        return summaries
            .filter { path in it.id && DocumentsContract.Document.MIME_TYPE_DIR != it.mimeType }
            .map { it.size }
            .sum()
    }
}
