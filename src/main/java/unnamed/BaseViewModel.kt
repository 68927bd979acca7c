/*
 * Open base for this package's view models; it extends the lifecycle ViewModel and adds nothing.
 */
package unnamed

import androidx.lifecycle.ViewModel as ViewModelBase

internal open class BaseViewModel : ViewModelBase() {
}
