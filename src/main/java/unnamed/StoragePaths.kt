package unnamed

import android.content.Context
import android.os.storage.StorageManager
import java.io.File

/**
 * The roots of the device's storage volumes; names and paths are parallel and stay null until
 * determine has run.
 */
object StoragePaths {
    @JvmField
    var paths: Array<String>? = null

    @JvmField
    var names: Array<String>? = null

    /**
     * Each volume's app files folder, cut before "/Android/", gives the volume root. The name is
     * the volume's description, or the root's folder name when the volume is unknown.
     */
    @JvmStatic
    fun determine(context: Context) {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val roots = context.getExternalFilesDirs(null).filterNotNull()
            .map { File(it.absolutePath.substringBefore("/Android/")) }
        names = roots.map { storageManager.getStorageVolume(it)?.getDescription(context) ?: it.name }
            .toTypedArray()
        paths = roots.map { it.absolutePath }.toTypedArray()
    }
}
