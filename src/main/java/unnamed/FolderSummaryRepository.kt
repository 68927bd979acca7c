/*
 * Runs its two operations on the IO dispatcher through the given DocumentRepository. One turns the
 * scan paths into per-file sizes, and the other deletes folders.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FolderSummaryRepository(private val fileSystemApi: DocumentRepository, private val paths: List<String>) {

    /**
     * Every file under each scan path, one entry per file.
     */
    suspend fun loadFolderSummary(): List<FolderSummary> = withContext(Dispatchers.IO) {
        // Entries follow the order of the paths. A file under two overlapping paths appears twice.
        paths.flatMap { path ->
            fileSystemApi.listFiles(path).map { FolderSummary(it.path, it.size) }
        }
    }

    suspend fun deleteFolders(rootFolders: List<String>): DeleteResult = withContext(Dispatchers.IO) {
        fileSystemApi.delete(rootFolders)
    }
}
