/*
 * Holds the editor screen's state and saves it as a project. EditorUiState is the whole screen
 * state in one immutable value, and copyState builds a new one from a bit mask of fields to keep.
 * EditorViewModel exposes that state as a StateFlow and hands saving to ProjectRepository on the
 * IO dispatcher. Each SaveResult is queued in a channel, and one collector started in init passes
 * the results to ActionCoroutine tag 6 one at a time, in send order.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A save ends as ProjectSaved, carrying the id the file was written under, or as ProjectSaveFailed
 * when writing threw.
 */
interface SaveResult
data class ProjectSaved(val projectId: Int) : SaveResult
object ProjectSaveFailed : SaveResult

data class EditorUiState(
    val projectId: Int? = null,
    val imagePath: String? = null,
    val aspectRatio: AspectRatio? = null,
    val backgroundColor: BackgroundColor? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val category: EditorCategory? = null,
    val text: String? = null,
    val subText: String? = null,
    val resultPath: String? = null,
    val scale: Float = 1f,
    val errorMessage: String? = null,
    val isTextEditing: Boolean = false
) {
    companion object {
        // Argument k (projectId = 0) goes with mask bit k + 1; a set bit keeps the current value.
        fun copyState(
            current: EditorUiState, projectId: Int?, imagePath: String?, aspectRatio: AspectRatio?, backgroundColor: BackgroundColor?,
            isLoading: Boolean, isSaving: Boolean, category: EditorCategory?, text: String?, subText: String?, resultPath: String?,
            scale: Float, errorMessage: String?, isTextEditing: Boolean, mask: Int
        ): EditorUiState {
            // Bit 0 is never read. Example: mask = 2 or 64 (binary 1000010) keeps the current
            // projectId and isSaving, and the other eleven values come from the arguments.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            return EditorUiState(
                if (keep(1)) current.projectId else projectId,
                if (keep(2)) current.imagePath else imagePath,
                if (keep(3)) current.aspectRatio else aspectRatio,
                if (keep(4)) current.backgroundColor else backgroundColor,
                if (keep(5)) current.isLoading else isLoading,
                if (keep(6)) current.isSaving else isSaving,
                if (keep(7)) current.category else category,
                if (keep(8)) current.text else text,
                if (keep(9)) current.subText else subText,
                if (keep(10)) current.resultPath else resultPath,
                if (keep(11)) current.scale else scale,
                if (keep(12)) current.errorMessage else errorMessage,
                if (keep(13)) current.isTextEditing else isTextEditing
            )
        }
    }
}

class EditorViewModel(val context: Context, private val projectRepository: ProjectRepository, initial: EditorUiState) : BaseViewModel() {
    val uiState = MutableStateFlow(initial)
    /**
     * Unlimited capacity means send never suspends, and results wait here until the collector
     * takes them.
     */
    private val saveResults = Channel<SaveResult>(Channel.UNLIMITED)

    // Each save result is handled by ActionCoroutine tag 6.
    init {
        val onResult = ActionCoroutine(this, null, 6) as suspend (Any?) -> Any?
        viewModelScope.launch { saveResults.receiveAsFlow().collect { onResult(it) } }
    }

    fun saveProject() {
        // Set before launching, so the state read in the coroutine below already has isSaving
        // true. Nothing in this method sets it back.
        uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch(Dispatchers.IO) { saveResults.send(projectRepository.save(uiState.value)) }
    }

    companion object {
        /**
         * Sends the text through MessageCenter as a SHORT snackbar event, so it reaches whichever
         * screen is collecting SnackbarController.events.
         */
        fun showMessage(type: MessageType, message: String) = MessageCenter.post(AppMessage(type, message))
    }
}
