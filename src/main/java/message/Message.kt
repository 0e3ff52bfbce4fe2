package message

import client.ContextClient

/** A call that crosses the channel, or, on a [ContextClient], a message that goes out through it. */
class Message(val method: Any?, val arguments: Any?, private val client: ContextClient? = null) {
    constructor(client: ContextClient) : this(null, null, client)

    fun send(subject: String, text: String) = client?.send(subject, text)
}
