package unnamed

import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ComposeContentLambdaLibTest {
    @Serializable
    class Profile(val id: String, val tags: List<String>, val tab: String = "posts")

    private fun append(builder: RequestUrlBuilder, args: Map<String, List<String>>, index: Int, name: String, kind: ElementKind) =
        ComposeContentLambda(args, builder, 7.toByte()).invoke(index, name, kind)

    @Test
    fun opcode7RouteArgument() {
        val builder = RequestUrlBuilder(Profile.serializer(), "profile")
        val args = mapOf("id" to listOf("42"), "tags" to listOf("a", "b"), "tab" to listOf("likes"), "none" to listOf())
        append(builder, args, 0, "id", ElementKind())
        append(builder, args, 1, "tags", ListKind())
        append(builder, args, 1, "none", ListKind())
        append(builder, args, 2, "tab", ElementKind())
        assertEquals("profile/42?tags=a&tags=b&tab=likes", builder.build())
        assertEquals("Expected one value for argument id, found 2 values instead.", assertThrows(IllegalArgumentException::class.java) {
            append(builder, mapOf("id" to listOf("1", "2")), 0, "id", ElementKind())
        }.message)
        assertThrows(NullPointerException::class.java) { append(builder, args, 0, "missing", ElementKind()) }
    }

    // 1000 px pages at density 1: the fling threshold is 400 px/s and the positional one 56 / 1000 of a page.
    private fun snap(dragDelta: Float, velocity: Float, lower: Float = -300f, upper: Float = 700f,
                     direction: LayoutDirection = LayoutDirection.Ltr, orientation: Orientation = Orientation.Horizontal): Any? {
        val state = PagerScrollState(DensityConverter(1f), orientation, 1000, dragDelta = dragDelta)
        return ComposeContentLambda(state, direction, 5.toByte()).invoke(velocity, lower, upper)
    }

    @Test
    fun opcode5PagerSnapTarget() {
        assertEquals(listOf(700f, -300f), listOf(1000f, -1000f).map { snap(0f, it) })
        // Slow flings: more than half a page goes on in the direction of the drag (negative drags move forward).
        assertEquals(listOf(700f, -300f), listOf(-600f, 600f).map { snap(it, 0f) })
        // Past the positional threshold a backward drag takes upper, a forward one lower.
        assertEquals(listOf(700f, -300f), listOf(100f, -100f).map { snap(it, 300f) })
        // Otherwise the nearer candidate wins.
        assertEquals(listOf(-300f, 200f), listOf(snap(0f, 0f), snap(0f, 0f, lower = -800f, upper = 200f)))
        // Right-to-left reverses a horizontal pager only.
        assertEquals(-300f, snap(-600f, 0f, direction = LayoutDirection.Rtl))
        assertEquals(700f, snap(-600f, 0f, direction = LayoutDirection.Rtl, orientation = Orientation.Vertical))
    }
}
