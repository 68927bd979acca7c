/*
 * Runs the repository's storage-option detection in the view model's scope and keeps loadingStatus
 * true while it runs, so a screen can show progress.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FileExplorerActivityViewModel(
    private val repository: FileSystemRepository
) : ViewModel() {

    val loadingStatus = MutableLiveData<Boolean>(false)

    fun determineStorageOptions() {
        viewModelScope.launch {
            loadingStatus.value = true
            repository.determineStorageOptions()
            loadingStatus.value = false
        }
    }
}
