/*
 * A base for suspend lambda objects that exposes the declared arity as count. toString renders the
 * lambda form when there is no completion and the continuation form otherwise.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class SuspendLambda(
    override val arity: Int,
    completion: Continuation<Any?>?
) : ContinuationBase(completion), IntProvider<Any?>, FunctionBase<Any?> {
    override val count: Int
        get() = arity

    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
