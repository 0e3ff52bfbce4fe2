package events

/** Told of each [Event] that finishes a request. */
fun interface EventListener {
    fun onEvent(result: Any?)
}
