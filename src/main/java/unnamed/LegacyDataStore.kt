package unnamed

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream

/**
 * The data store for Android 10 and older: the same rules as DocumentApi, over java.io.File paths.
 * Nothing is cached, so every call reads the disk.
 */
class LegacyDataStore(context: Context) : DocumentRepository {

    /**
     * Hidden entries are skipped, and so is everything inside a hidden folder. A missing folder
     * gives an empty list.
     */
    private fun filesUnder(folder: File, recursive: Boolean): List<File> =
        (folder.listFiles() ?: emptyArray())
            .filter { !it.name.startsWith(".") }
            .flatMap {
                if (!it.isDirectory) listOf(it)
                else if (recursive) filesUnder(it, true)
                else emptyList()
            }

    private fun entryOf(file: File) = DuplicateEntry(
        file.path,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream",
        file.length(),
        null
    )

    override suspend fun delete(paths: List<String>): DeleteResult =
        paths.map { deleteMatching(it) }
            .fold(DeleteResult(mutableListOf(), 0)) { acc, r ->
                DeleteResult(ArrayList(acc.paths + r.paths), acc.size + r.size)
            }

    /**
     * A path ending in "/" deletes every file under that folder; otherwise only the file at the
     * path. Folders stay, and only files actually deleted are counted.
     */
    override suspend fun deleteMatching(path: String): DeleteResult {
        val result = DeleteResult(mutableListOf(), 0)
        val files = if (path.endsWith("/")) filesUnder(File(path), true) else listOf(File(path))
        files.filter { it.isFile }.forEach {
            val size = it.length()
            if (it.delete()) {
                result.paths.add(it.path)
                result.size += size
            }
        }
        return result
    }

    /**
     * Returns milliseconds, or 0 when the key is absent or blank, or any step throws.
     */
    override fun getDuration(path: String): Int =
        try {
            MediaMetadataRetriever().run {
                val duration = try {
                    setDataSource(path)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                } finally {
                    release()
                }
                duration
                    ?.takeIf { d -> d.isNotBlank() }
                    ?.toInt()
                    ?: 0
            }
        } catch (ex: Exception) {
            0
        }

    override fun listFiles(path: String): List<DuplicateEntry> =
        filesUnder(File(path), true).map(::entryOf)

    /**
     * Groups by size first and hashes only sizes shared by more than one file; keyed by the MD5,
     * so equal sizes with different contents give separate one-entry lists.
     */
    override fun findDuplicates(path: String): HashMap<String, List<DuplicateEntry>> {
        val noDupeMaps = hashMapOf<String, List<DuplicateEntry>>()
        listFiles(path).groupBy { it.size }.values
            .filter { it.size > 1 }
            .flatten()
            .forEach {
                val md5 = FileHasher.md5(FileInputStream(it.path))
                noDupeMaps[md5] = noDupeMaps[md5].orEmpty() + it
            }
        return noDupeMaps
    }

    override fun totalSize(paths: List<String>): Long =
        paths.sumOf(::sizeOf)

    /**
     * Checks only direct children of the uri's folder; appending "/" lets a required "Media/"
     * match the folder ".../Media".
     */
    override fun containsAllPaths(uri: Uri, requiredPaths: List<String>): Boolean {
        val children = (File(uri.path!!).listFiles() ?: emptyArray()).map { it.path }
        return requiredPaths.all { r -> children.any { it.endsWith(r) || "$it/".endsWith(r) } }
    }

    /**
     * Exactly one "/" between parent and child.
     */
    override fun joinPath(parent: String, child: String): String =
        parent.trimEnd('/') + "/" + child.trimStart('/')

    override fun listFilesInFolder(path: String): List<DuplicateEntry> =
        filesUnder(File(path), false).map(::entryOf)

    /**
     * A file gives its own length, a folder the total of the files under it; missing gives 0.
     */
    override fun sizeOf(path: String): Long {
        val file = File(path)
        return if (file.isFile) file.length() else filesUnder(file, true).sumOf { it.length() }
    }
}
