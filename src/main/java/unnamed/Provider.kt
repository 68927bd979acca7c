/*
 * Function type whose single call, create, produces an R without arguments.
 */
package unnamed

interface Provider<out R> : Function<R> {
    fun create(): R
}
