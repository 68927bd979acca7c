package unnamed

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call runs its blocking file work on Dispatchers.IO, so callers need not switch threads.
 */
class FileSystemRepository(private val context: Context, private val fileSystemApi: DocumentRepository) {
    
    suspend fun determineStorageOptions(): Unit = withContext(Dispatchers.IO) {
        // The result is discarded; this runs only for the work done inside StoragePaths.
        StoragePaths.determine(context)
    }
    
    suspend fun updateTreeSize(pathList: MutableList<String>): Long = withContext(Dispatchers.IO) {
        fileSystemApi.calculateTreeSize(pathList)
    }
    
    suspend fun loadSoundDuration(path: String): Int = withContext(Dispatchers.IO) {
        fileSystemApi.getSoundDuration(path)
    }
    
    suspend fun isWhatsAppFolder(uri: Uri, paths: MutableList<String>): Boolean = withContext(Dispatchers.IO) {
        fileSystemApi.isWhatsAppFolder(uri, paths)
    }
    
    suspend fun deleteTree(paths: MutableList<String>): DeleteResult = withContext(Dispatchers.IO) {
        fileSystemApi.deleteTree(paths)
    }
}
