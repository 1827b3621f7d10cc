/*
 * Holds one screen state and applies events to it in order. ScreenState is always replaced as a
 * whole, and copyState picks between current and new field values by bit mask. onEvent queues a
 * FlagEvent or StatusEvent without suspending, and one collector started in init passes each event
 * to ActionCoroutine tag 12.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

interface StateEvent
class FlagEvent(val flag: Boolean) : StateEvent
class StatusEvent(val status: EventStatus) : StateEvent
enum class EventStatus { Primary, Secondary }

data class ScreenState(
    val title: String? = null,
    val message: String? = null,
    val imagePath: String? = null,
    val error: String? = null,
    val progress: Int = 0,
    val isPrimary: Boolean = false,
    val flag: Boolean = false
) {
    companion object {
        // Argument k (title = 0) goes with mask bit k; a set bit keeps the current value.
        fun copyState(
            current: ScreenState, title: String?, message: String?, imagePath: String?, error: String?,
            progress: Int, isPrimary: Boolean, flag: Boolean, mask: Int
        ): ScreenState {
            // Example: mask = 16 or 64 = 80 keeps the current progress and flag. Title, message,
            // imagePath, error and isPrimary come from the arguments.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            return ScreenState(
                if (keep(0)) current.title else title,
                if (keep(1)) current.message else message,
                if (keep(2)) current.imagePath else imagePath,
                if (keep(3)) current.error else error,
                if (keep(4)) current.progress else progress,
                if (keep(5)) current.isPrimary else isPrimary,
                if (keep(6)) current.flag else flag
            )
        }
    }
}

class ScreenViewModel : BaseViewModel() {
    val state = MutableStateFlow(ScreenState())
    private val events = Channel<StateEvent>(Channel.UNLIMITED)

    // Each event is applied by ActionCoroutine tag 12.
    init {
        val apply = ActionCoroutine(this, null, 12) as suspend (Any?) -> Any?
        viewModelScope.launch { events.receiveAsFlow().collect { apply(it) } }
    }

    fun onEvent(event: StateEvent) {
        // The channel is unlimited, so trySend fails only if it is closed, and events are applied
        // in the order they were sent.
        events.trySend(event)
    }
}
