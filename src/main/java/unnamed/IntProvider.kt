/*
 * Function type over R that also exposes an integer count.
 */
package unnamed

interface IntProvider<out R> : Function<R> {
    val count: Int
}
