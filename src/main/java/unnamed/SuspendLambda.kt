package unnamed

internal abstract class SuspendLambda(
    private val arity: Int,
    completion: Continuation<Any?>?
) : ContinuationBase(completion), IntProvider<Any?> {
    /**
     * The count reported is always the arity passed to the constructor.
     */
    override val count: Int
        get() = arity

    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this) // this is lambda
        else
            super.toString() // this is continuation
}
