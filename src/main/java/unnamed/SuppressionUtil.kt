/*
 * Attaches one throwable to another as suppressed by calling Throwable's addSuppressed through
 * reflection. The method is looked up once, when the nested holder object is first used. If no
 * matching method is found, addSuppressed does nothing. createStrategy returns a new
 * DefaultStrategy on each call.
 */
package unnamed

import java.lang.reflect.Method

open class SuppressionUtil {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): Strategy = DefaultStrategy()

    private object SuppressedMethodHolder {
        @JvmStatic
        val addSuppressedMethod: Method?
        init {
            val methods = Throwable::class.java.methods
            var addSupp: Method? = null
            for (method in methods) {
                if (method.name == "addSuppressed"
                        && method.parameterTypes.last() == Throwable::class.java) {
                    addSupp = method
                    break
                }
            }
            addSuppressedMethod = addSupp
            for (method in methods) {
                if (method.name == "getSuppressed") {
                    break
                }
            }
        }
    }
}
