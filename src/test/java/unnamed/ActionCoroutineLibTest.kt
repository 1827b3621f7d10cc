/*
 * Tests ActionCoroutine, whose last constructor argument is an integer tag that picks what invoke
 * does, with one test for each tag it checks. Each test builds the action with its captured
 * arguments and calls invoke with a receiver and the shared continuation. It then asserts on the
 * value invoke returns, or on the state the captured objects are left in.
 */
package unnamed

import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

// Robolectric keeps kotlinx.coroutines from probing android.os.Build outside the sandbox.
@RunWith(RobolectricTestRunner::class)
class ActionCoroutineLibTest {
    /**
     * Passed as the continuation to every invoke call. It discards anything it is resumed with, so
     * each test reads only the value that invoke returns.
     */
    private val cont = Continuation<Any?>(EmptyCoroutineContext) {}

    @Test
    fun tag3SingleJobRunner() {
        // Unconfined dispatch starts the runner's block on the calling thread, so the runs list is
        // already updated when invoke returns.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val runs = mutableListOf<Int>()
        // Each start records its ordinal (1, 2, ...) and then suspends forever, so a job ends only
        // when something cancels it.
        val runner = JobRunner { runs += runs.size + 1; awaitCancellation() }
        assertEquals(true, ActionCoroutine(runner, null, 3).invoke(scope, cont))
        val first = runner.currentJob.get()!!
        // A second start with tag 3 cancels the job that is still running and installs a new one.
        // That leaves runs as [1, 2] and a different currentJob.
        assertEquals(true, ActionCoroutine(runner, null, 3).invoke(scope, cont))
        assertTrue(first.isCancelled)
        assertNotSame(first, runner.currentJob.get())
        assertEquals(listOf(1, 2), runs)

        lateinit var racing: JobRunner
        // The block puts a foreign Job into currentJob before invoke checks it, and invoke then
        // reports false because its own job is no longer the current one.
        racing = JobRunner { racing.currentJob.set(Job()) }
        assertEquals(false, ActionCoroutine(racing, null, 3).invoke(scope, cont))
    }

    @Test
    fun tag4VersionPredicate() {
        // Tag 4 compares the entry's number with the receiver's. With other set to 5, receivers 3
        // and 5 give true and 6 gives false, while a plain VersionedValue receiver gives false
        // even at 3.
        fun check(current: VersionedValue, other: Int) = ActionCoroutine(VersionedEntry(other), null, 4).invoke(current, cont)
        assertEquals(listOf(true, true, false), listOf(3, 5, 6).map { check(VersionedEntry(it), 5) })
        assertEquals(false, check(VersionedValue(3), 5))
    }

    @Test
    fun tag5SyncsTextField() {
        val state = ObservableValue(TextFieldContent(AnnotatedString("ab")))
        // Tag 5 copies the edit state's text into the observable, with the selection collapsed at
        // the end of the text: 3 for "abc".
        ActionCoroutine(TextEditState("abc"), state, null, 5).invoke(null, cont)
        val synced = state.value as TextFieldContent
        assertEquals("abc", synced.annotated.text)
        assertEquals(TextRanges.range(3, 3), synced.selection)
        // A second run with text that is already equal leaves the stored value alone, so the very
        // same instance remains.
        ActionCoroutine(TextEditState("abc"), state, null, 5).invoke(null, cont)
        assertSame(synced, state.value)
    }

    @Test
    fun tag13ForwardsPackedValue() {
        var received: Any? = null
        val callback: (Any?) -> Any? = { received = it; Unit }
        // Tag 13 hands the callback a PackedValue built from the packed long held in the state.
        ActionCoroutine(callback, ObservableValue(PackedState(42L)), null, 13).invoke(null, cont)
        assertEquals(42L, (received as PackedValue).packed)
    }

    @Test
    fun tag14RunsOnScopeDispatcherAndBlocks() {
        // The named single thread lets the test prove that the block ran on the scope's dispatcher
        // and not on the caller's thread.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "worker") }
        val scope = CoroutineScope(executor.asCoroutineDispatcher())
        val suspending: suspend CoroutineScope.() -> Any? = { yield(); Thread.sleep(100); Thread.currentThread().name }
        // The caller is interrupted before the blocking invoke. The worker's name still coming
        // back shows that tag 14 waits for the result despite the pending interrupt.
        Thread.currentThread().interrupt()
        try {
            assertTrue((ActionCoroutine(suspending, null, 14).invoke(scope, cont) as String).startsWith("worker"))
        } finally {
            // Clears the interrupt flag so that it cannot leak into later tests on this thread.
            Thread.interrupted()
        }
        // A block that never suspends passes its value straight through, here 7.
        val direct: suspend CoroutineScope.() -> Any? = { 7 }
        assertEquals(7, ActionCoroutine(direct, null, 14).invoke(scope, cont))
        executor.shutdown()
    }

    @Test
    fun tag15ShouldMigrate() {
        val stored = PreferencesSnapshot(mapOf(PreferenceKey("a") to 1, PreferenceKey("b") to 2))
        // Tag 15 reports whether any requested key is absent from the stored preferences. {a, c}
        // gives true because c is missing, {a} and the empty set give false, and KeySets.ALL gives
        // true.
        fun missing(keys: Set<String>) = ActionCoroutine(keys, null, 15).invoke(stored, cont)
        assertEquals(true, missing(setOf("a", "c")))
        assertEquals(false, missing(setOf("a")))
        assertEquals(true, missing(KeySets.ALL))
        assertEquals(false, missing(emptySet()))
    }

    @Test
    fun tags17And18EditEntryMap() {
        val a = EntryMessage("a")
        val message = EntryMapMessage(mapOf("a" to a, "b" to EntryMessage("b")))
        // Tag 17 removes the given key and tag 18 adds an entry under the entry's own key. Both
        // return new messages and leave the original holding a and b.
        val removed = ActionCoroutine("a", null, 17).invoke(message, cont) as EntryMapMessage
        assertEquals(setOf("b"), removed.getEntryMap().keys)
        val c = EntryMessage("c")
        val added = ActionCoroutine(c, null, 18).invoke(message, cont) as EntryMapMessage
        assertSame(c, added.getEntryMap()["c"])
        assertEquals(setOf("a", "b", "c"), added.getEntryMap().keys)
        assertEquals(setOf("a", "b"), message.getEntryMap().keys)
        assertFalse(removed === message || added === message)
    }
}
