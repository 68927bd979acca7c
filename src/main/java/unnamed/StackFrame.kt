/*
 * Links a frame to its caller, each frame optionally giving a StackTraceElement.
 */
package unnamed

interface StackFrame {
    val callerFrame: StackFrame?

    val stackTraceElement: StackTraceElement?
}
