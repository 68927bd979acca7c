/*
 * Open subclass of BaseViewModel that adds nothing; MainBaseViewModel builds on it.
 */
package unnamed

internal open class FileBaseViewModel : BaseViewModel() {
}
