package bridge

import message.Message
import reply.MethodResult

/** Takes the calls that the other side of the channel sends. */
interface CallHandler {
    fun onMethodCall(call: Message, result: MethodResult)
}
