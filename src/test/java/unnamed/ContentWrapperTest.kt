/*
 * Checks that MultiContentWrapper and ContentWrapper provide composition locals to their content,
 * with the inner wrapper overriding b only inside its own content. This must hold across full
 * recompositions and a restart of a single scope. seen always fills in the same order: the wrapped
 * inner call, the direct inner call, then reader.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class ContentWrapperTest {
    private val c = ComposerImpl()

    @Test
    fun wrappersProvideLocalsToTheirContentAcrossRecompositions() {
        val a = LocalDefinition("a0")
        val b = LocalDefinition("b0")
        val seen = ArrayList<Any?>()
        val state = RuntimeHelpers.mutableStateOf(0)
        val inner: (ComposeContext, Int) -> Unit = { cc, _ -> seen.addAll(listOf(a.current(cc), b.current(cc))) }
        // A restart scope inside the providers: re-run alone, it still sees them.
        fun reader(cc: ComposeContext) {
            val impl = cc as ComposeContextImpl
            impl.startRestartGroup(9)
            seen.addAll(listOf(state.value, b.current(impl)))
            // updateBlock lets recomposeInvalidated re-run only reader after state changes, and
            // reader still sees b1 from the outer provider.
            impl.endRestartGroup()?.updateBlock = { c2, _ -> reader(c2) }
        }
        fun run(value: String) = c.compose { cc, _ ->
            EditorUtils.MultiContentWrapper(arrayOf(a provides value, b provides "b1"), { c1, _ ->
                EditorUtils.ContentWrapper(b provides "b2", inner, c1, 0)
                inner(c1, 0)
                reader(c1)
            }, cc, 0)
        }
        // Repeating a2 covers a recomposition in which the provided value does not change.
        for (value in listOf("a1", "a2", "a2")) {
            seen.clear()
            run(value)
            assertEquals(listOf(value, "b2", value, "b1", 0, "b1"), seen)
        }
        seen.clear()
        state.value = 1
        c.recomposeInvalidated()
        assertEquals(listOf(1, "b1"), seen)
    }
}
