/*
 * Publishes folder summaries from the repository. They load on the first read of folders, on
 * refreshSummary, and again after a delete. loadingLiveData works as a guard, so a load requested
 * while another is running is dropped.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MainActivityViewModel(
    application: Application,
    private val repository: FolderSummaryRepository
) : ViewModel() {
    private val foldersLiveData by lazy {
        MutableLiveData<List<FolderSummary>>().also { loadFolderSummary() }
    }

    val loadingLiveData = MutableLiveData<Boolean>(false)
    val deletingLiveData = MutableLiveData<Boolean>()

    private fun loadFolderSummary() {
        viewModelScope.launch {
            // The check and the set both run on the main thread, so an overlapping request is
            // skipped rather than queued; the !! relies on the initial false.
            if (loadingLiveData.value!!) return@launch
            loadingLiveData.value = true
            val folderList = repository.loadFolderSummary()
            foldersLiveData.value = folderList
            loadingLiveData.value = false
        }
    }

    fun deleteFolders(rootFolders: List<String>) {
        viewModelScope.launch {
            deletingLiveData.value = true
            repository.deleteFolders(rootFolders)
            // loadFolderSummary only launches a job and returns, so deleting turns false before
            // the reloaded list arrives.
            loadFolderSummary()
            deletingLiveData.value = false
        }
    }

    val folders: LiveData<List<FolderSummary>> get() = foldersLiveData

    fun refreshSummary() = loadFolderSummary()
}
