package unnamed

/**
 * The callback of tasks given none: priority 0, and execute() does nothing.
 */
internal object DefaultCallback : Callback {
    override fun getPriority(): Int = 0

    override fun execute() {
    }
}
