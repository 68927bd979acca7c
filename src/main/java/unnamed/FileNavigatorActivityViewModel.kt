/*
 * Holds the live state of a file-navigation screen: file details, duplicate groups, a selection
 * event, delete results, freed space and three busy flags. Details and duplicates load on the
 * first read of their public properties and again on each refresh call. Each load raises its flag,
 * stores the repository's answer and then lowers the flag. Deletes go through the file system
 * repository, and deleteTree also publishes the result and the freed space. Sound durations are
 * stored in the map passed in, and a path already in that map is not looked up again.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FileNavigatorActivityViewModel(
    private val repository: MediaDetailRepository,
    private val fileSystemRepository: FileSystemRepository,
    private val soundInfoCache: HashMap<String, Int>
) : ViewModel() {
    /**
     * The first read of details creates this holder and starts the first load.
     */
    private val detailsLiveData by lazy {
        MutableLiveData<List<FileItem>>().also { loadDetails() }
    }
    /**
     * Duplicate lookup likewise starts on the first read of duplicates.
     */
    private val duplicatesLiveData by lazy {
        MutableLiveData<HashMap<String, List<DuplicateEntry>>>().also { loadDuplicate() }
    }

    /**
     * Starts with an empty path and position -1, so observers get a placeholder event before any
     * duration has loaded.
     */
    private val selectionLiveData: MutableLiveData<PositionEvent> = MutableLiveData<PositionEvent>(
        PositionEvent(
            "",
            -1
        )
    )
    private val detailsLoadingLiveData = MutableLiveData<Boolean>(false)
    /**
     * Has no value until the first delete starts.
     */
    private val deletingLiveData = MutableLiveData<Boolean>()
    private val duplicateLoadingLiveData = MutableLiveData<Boolean>(false)

    /**
     * Starts without a value: only a clear-all result reaches its observers.
     */
    private val freedSpaceLiveData = MutableLiveData<Long>()
    /**
     * Starts with an empty list and 0, the same value clearDeleteState restores.
     */
    private val deleteResultLiveData = MutableLiveData<DeleteResult>(DeleteResult(ArrayList(), 0))

    private fun loadDetails() {
        // Dispatched, not run at once: started from the lazy initializer, an immediate run whose
        // load returns at once would read detailsLiveData before the lazy holds it.
        viewModelScope.launch(Dispatchers.Main) {
            detailsLoadingLiveData.value = true
            // Suspends until the repository answers; if a refresh starts an overlapping load,
            // whichever load finishes last sets the list.
            val fileList = repository.loadDetails()
            detailsLiveData.value = fileList
            detailsLoadingLiveData.value = false
        }
    }

    private fun loadDuplicate() {
        // Dispatched on Main for the same reason loadDetails is.
        viewModelScope.launch(Dispatchers.Main) {
            duplicateLoadingLiveData.value = true
            val duplicatedFiles = repository.loadDuplicates()
            duplicatesLiveData.value = duplicatedFiles
            duplicateLoadingLiveData.value = false
        }
    }

    /**
     * These three flags are exposed as MutableLiveData, so callers can write them as well as
     * observe them.
     */
    val deleting: MutableLiveData<Boolean> get() = deletingLiveData

    val detailsLoading: MutableLiveData<Boolean> get() = detailsLoadingLiveData

    val duplicateLoading: MutableLiveData<Boolean> get() = duplicateLoadingLiveData

    /**
     * Returns the launched job. A path already in soundInfoCache ends the job at once and emits no
     * selection event.
     */
    fun loadSoundInfo(path: String, position: Int): Job = viewModelScope.launch {
        val duration = soundInfoCache[path]
        if (duration != null) return@launch
        // The cache is filled before the event is published, so an observer reacting to the event
        // finds the duration for path.
        soundInfoCache[path] = fileSystemRepository.loadSoundDuration(path)
        selectionLiveData.value = PositionEvent(path, position)
    }

    /**
     * If details has not been read yet, this load's write to detailsLiveData runs the lazy
     * initializer, which starts a second load.
     */
    fun refreshDetails() = loadDetails()

    /**
     * Before duplicates is first read, the same lazy initializer effect starts a second duplicate
     * load.
     */
    fun refreshDuplicates() = loadDuplicate()

    /**
     * Uses viewModelScope's own dispatcher rather than an explicit Main, so on the main thread it
     * runs up to its first suspension at once.
     */
    fun deleteTree(paths: List<String>): Job = viewModelScope.launch {
        deletingLiveData.value = true
        val deleteResult = fileSystemRepository.deleteTree(paths)
        deleteResultLiveData.value = deleteResult
        // Called only after deleteTree returns, and its Long result becomes freedSpace.
        val freedSpace = fileSystemRepository.updateTreeSize(paths)
        freedSpaceLiveData.value = freedSpace
        // Lowered only after both results are published, so an observer of deleting already finds
        // them set.
        deletingLiveData.value = false
    }

    /**
     * Same delete, but leaves deleteResultLiveData and freedSpace untouched.
     */
    fun deleteTreeQuietly(paths: List<String>): Job = viewModelScope.launch(Dispatchers.Main) {
        deletingLiveData.value = true
        fileSystemRepository.deleteTree(paths)
        deletingLiveData.value = false
    }

    /**
     * Called once a delete's progress dialog is dismissed: the delete result goes back to empty.
     */
    fun clearDeleteState() {
        // Restores the starting value; freedSpace keeps whatever it last held.
        deleteResultLiveData.value = DeleteResult(ArrayList(), 0)
    }

    val duplicates: LiveData<HashMap<String, List<DuplicateEntry>>> get() = duplicatesLiveData

    /**
     * Exposed read-only; the first read here is what starts the initial load.
     */
    val details: LiveData<List<FileItem>> get() = detailsLiveData

    val selection: MutableLiveData<PositionEvent> get() = selectionLiveData

    val freedSpace: MutableLiveData<Long> get() = freedSpaceLiveData
}
