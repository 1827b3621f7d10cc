/*
 * Runs the ActionCoroutine bodies that touch app data against the Robolectric application and
 * checks their visible effects. These are preferences, a purchases callback, view-model state,
 * saved project files and queued messages. The run helper casts an action to a suspending block
 * and waits until it completes. Work that the body hands off elsewhere is awaited with waitUntil.
 */
package unnamed

import androidx.test.core.app.ApplicationProvider
import com.lantatra.removebg.App
import com.lantatra.removebg.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppDataCoroutinesTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun run(action: ActionCoroutine) = runBlocking { (action as suspend CoroutineScope.() -> Unit)(this) }

    @Test
    fun tag0StoresANullInstanceIdAsEmpty() {
        run(ActionCoroutine(app, null, null, 0))
        // Tag 0 with a null id still writes the key appInstanceId, storing an empty string in it.
        assertEquals("", (app.preferencesRepository as PreferencesRepositoryImpl).prefs.getString("appInstanceId", null))
    }

    @Test
    fun tags2And1QuerySubscriptionsIntoTheCallbackUnlessThereIsNoClient() {
        val received = mutableListOf<List<*>>()
        val callback: PurchasesCallback = { received += it }
        // With no client, tag 2 never calls back; waitUntil lets pending work run before the test
        // checks that nothing arrived.
        run(ActionCoroutine(BillingManager(null), callback, null, 2))
        waitUntil { true }
        assertTrue(received.isEmpty())
        // Tag 1 forwards its list to the callback directly.
        run(ActionCoroutine(callback, arrayListOf("p"), null, 1))
        assertEquals(listOf("p"), received.single())
        // A paid purchase of the weekly product gives the store one active subscription. The next
        // tag 2 query passes that on as a one-item list.
        app.store.paid = true
        app.store.purchase(app.rcBillingHelper.getStoreProduct("removebg_weekly")!!)
        run(ActionCoroutine(BillingManager(app.store), callback, null, 2))
        waitUntil { received.size == 2 }
        assertEquals(1, received[1].size)
    }

    @Test
    fun tag6HandlesSaveResults() {
        val vm = app.createEditorViewModel(null, "/img.png")
        takeMessages()
        vm.saveProject()
        waitUntil { vm.uiState.value.projectId != null }
        assertEquals(EditorUiState(projectId = 1, imagePath = "/img.png"), vm.uiState.value)
        assertTrue(File(app.filesDir, "projects/1.json").readText().contains("img.png"))
        assertEquals(MessageType.Success to app.getString(R.string.editor_project_saved_successfully),
            takeMessages().single().let { it.type to (it.message as UiText.Plain).value })

        // Replacing the projects directory with a plain file makes the next save fail. The failure
        // must clear isSaving, leave projectId null and queue exactly one error message.
        File(app.filesDir, "projects").apply { deleteRecursively() }.writeText("not a directory")
        val failing = app.createEditorViewModel(null, "/img.png")
        failing.saveProject()
        waitUntil { !failing.uiState.value.isSaving }
        assertEquals(null, failing.uiState.value.projectId)
        assertEquals(MessageType.Error, takeMessages().single().type)

        // Invoked directly, tag 6 throws NoWhenBranchMatchedException for a SaveResult whose type
        // its when does not match.
        val other = runCatching { runBlocking { (ActionCoroutine(vm, null, 6) as suspend (Any?) -> Any?)(object : SaveResult {}) } }
        assertTrue(other.exceptionOrNull() is NoWhenBranchMatchedException)
    }

    @Test
    fun tag12AppliesFlagAndStatusEventsOnly() {
        val vm = ScreenViewModel()
        vm.onEvent(FlagEvent(true))
        vm.onEvent(StatusEvent(EventStatus.Primary))
        waitUntil { vm.state.value.isPrimary }
        assertEquals(ScreenState(isPrimary = true, flag = true), vm.state.value)
        // An event of any other type changes nothing. A Secondary status clears isPrimary but
        // keeps the flag.
        vm.onEvent(object : StateEvent {})
        vm.onEvent(StatusEvent(EventStatus.Secondary))
        waitUntil { !vm.state.value.isPrimary }
        assertEquals(ScreenState(flag = true), vm.state.value)
    }
}
