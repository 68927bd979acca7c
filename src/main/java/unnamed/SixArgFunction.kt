/*
 * A marker type for functions taking six covariant parameters and returning R.
 */
package unnamed

interface SixArgFunction<out P1, out P2, out P3, out P4, out P5, out P6, out R> : Function<R>
