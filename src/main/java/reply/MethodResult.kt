package reply

/** The reply to a call, handed in by the other side. */
interface MethodResult {
    fun success(result: Any?)
}
