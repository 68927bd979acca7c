package unnamed

import android.net.Uri

/**
 * The data store the app reads and deletes through: DocumentApi over the persisted document tree
 * (Android 11+), LegacyDataStore over java.io.File paths.
 */
interface DocumentRepository {
    suspend fun delete(paths: List<String>): DeleteResult

    suspend fun deleteMatching(path: String): DeleteResult

    fun getDuration(path: String): Int

    fun listFiles(path: String): List<DuplicateEntry>

    fun findDuplicates(path: String): HashMap<String, List<DuplicateEntry>>

    fun totalSize(paths: List<String>): Long

    fun containsAllPaths(uri: Uri, requiredPaths: List<String>): Boolean

    fun joinPath(parent: String, child: String): String

    fun listFilesInFolder(path: String): List<DuplicateEntry>

    fun sizeOf(path: String): Long
}
