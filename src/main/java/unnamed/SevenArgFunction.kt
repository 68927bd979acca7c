/*
 * A marker type for functions taking seven covariant parameters and returning R.
 */
package unnamed

interface SevenArgFunction<out P1, out P2, out P3, out P4, out P5, out P6, out P7, out R> : Function<R>
