/*
 * Contract for a unit of work that reports an integer priority and can be run.
 */
package unnamed

interface Callback {
    fun getPriority(): Int

    fun execute()
}
