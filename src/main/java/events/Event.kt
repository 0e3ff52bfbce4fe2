package events

/** What a finished request hands back: its [data], or the [error] it failed with. */
class Event(val data: Any? = null, val error: String? = null)
