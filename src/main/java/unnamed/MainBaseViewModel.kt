/*
 * Open subclass of FileBaseViewModel that adds nothing, completing this base chain.
 */
package unnamed

internal open class MainBaseViewModel : FileBaseViewModel() {
}
