/*
 * Models one-shot snackbar messages and queues them in one global channel. UiText defers the
 * string lookup until a Context is at hand. MessageCenter turns an AppMessage into a short event
 * with no action and sends it to SnackbarController.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

sealed interface UiText {
    class Plain(val value: String) : UiText
    class Resource(val resId: Int) : UiText

    fun asString(context: Context) = when (this) {
        is Plain -> value
        is Resource -> context.getString(resId)
    }
}

enum class MessageDuration { SHORT, LONG }

enum class MessageType { Success, Error }

class SnackbarEvent(val message: UiText, val duration: MessageDuration, val actionLabel: String?, val type: MessageType? = null) {
    /**
     * Defaults to LONG duration and no MessageType.
     */
    constructor(message: UiText, actionLabel: String?) : this(message, MessageDuration.LONG, actionLabel)
}

// The app's one message bus: events queue until the shown screen collects them.
object SnackbarController {
    private val channel = Channel<SnackbarEvent>(Channel.UNLIMITED)
    val events = channel.receiveAsFlow()

    fun sendEvent(event: SnackbarEvent) {
        // With unlimited capacity, trySend fails only if the channel is closed. receiveAsFlow
        // hands each event to just one collector.
        channel.trySend(event)
    }
}

class AppMessage(val type: MessageType, val message: String)

object MessageCenter {
    fun post(message: AppMessage) = SnackbarController.sendEvent(SnackbarEvent(UiText.Plain(message.message), MessageDuration.SHORT, null, message.type))
}
