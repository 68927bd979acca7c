/*
 * Moves blocking storage work off the caller's thread: each suspend method switches to
 * Dispatchers.IO and returns whatever the StoragePaths or DocumentRepository call gives back.
 * Nothing is kept between calls beyond the two constructor references, so calls can come in any
 * order.
 */
package unnamed

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileSystemRepository(private val context: Context, private val fileSystemApi: DocumentRepository) {
    
    suspend fun determineStorageOptions(): Unit = withContext(Dispatchers.IO) {
        StoragePaths.determine(context)
    }
    
    suspend fun updateTreeSize(pathList: List<String>): Long = withContext(Dispatchers.IO) {
        fileSystemApi.totalSize(pathList)
    }
    
    suspend fun loadSoundDuration(path: String): Int = withContext(Dispatchers.IO) {
        fileSystemApi.getDuration(path)
    }
    
    suspend fun isWhatsAppFolder(uri: Uri, paths: List<String>): Boolean = withContext(Dispatchers.IO) {
        fileSystemApi.containsAllPaths(uri, paths)
    }
    
    suspend fun deleteTree(paths: List<String>): DeleteResult = withContext(Dispatchers.IO) {
        fileSystemApi.delete(paths)
    }
}
