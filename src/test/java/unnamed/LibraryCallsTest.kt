/*
 * Checks EditorUtils helpers on plain JVM objects, with no Android runtime. The helpers cover
 * offset and position lookup over paragraphs and lines, cursor direction in mixed-direction text,
 * search in a hash table sorted by hash, and lazy-layout filtering and placement. They also cover
 * bit and float packing, filter flags, serializer wrappers, outline drawing, frame waiting, and
 * script-array reduce and filter. Small private builders (p, line, pack, array, num) make the
 * inputs and unwrap results. Many helpers report a miss as a negative value of -(insertion point)
 * - 1, and the tests pin those values and the exact exception messages.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.ConcurrentModificationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import unnamed.EditorUtils.Companion as U

class LibraryCallsTest {
    /**
     * A paragraph needs only its text range; line() leaves the range at 0 and sets the first and
     * last offsets and the top and bottom positions instead.
     */
    private fun p(start: Int, end: Int) = ParagraphEntry(start, end)
    private fun line(first: Int, last: Int, top: Float, bottom: Float) = ParagraphEntry(0, 0, first, last, top, bottom)

    @Test
    fun linesAndParagraphs() {
        // The empty paragraph 5..5 sits between two others, to show that it is skipped and never
        // matched.
        val entries = arrayListOf(p(0, 5), p(5, 5), p(5, 9), p(9, 12))
        fun walk(start: Int, end: Int) = mutableListOf<String>().also { out ->
            U.forEachLineInRange(entries, TextRanges.range(start, end)) { out += "${it.startIndex}-${it.endIndex}" }
        }
        // The end is exclusive, so 9..12 is left out, and the empty 5..5 never appears.
        assertEquals(listOf("0-5", "5-9"), walk(0, 9))
        // A reversed range acts as 6..20, which touches 5..9 and 9..12.
        assertEquals(listOf("5-9", "9-12"), walk(20, 6))
        // Offset 5 ends paragraph 0 and begins paragraph 2, and it resolves to paragraph 2 because
        // ends are exclusive.
        assertEquals(2, U.findParagraphIndex(5, entries))
        assertEquals("Index 13 should be less or equal than last line's end 12",
            assertThrows(IllegalArgumentException::class.java) { U.findParagraphIndex(13, entries) }.message)
        // A cursor at the end of the text lies in the last paragraph; an offset in a gap fails.
        assertEquals(listOf("9-12"), walk(12, 12))
        // The offset falls in the gap before [6, 9), so the search result is -(1) - 1 = -2, and
        // the check reports it along with the offset and the ranges.
        assertEquals("Found paragraph index -2 should be in range [0, 2).\nDebug info: index=5, paragraphs=[[0, 5), [6, 9)]",
            assertThrows(IllegalArgumentException::class.java) { U.findParagraphIndex(5, arrayListOf(p(0, 5), p(6, 9))) }.message)

        // The lines cover y 0..20, 20..30 and 40..60, which leaves a vertical gap from 30 to 40.
        val lines = arrayListOf(line(0, 2, 0f, 20f), line(2, 3, 20f, 30f), line(3, 5, 40f, 60f))
        // Offset 5 is past the last line's exclusive end, so the result is -(3) - 1 = -4.
        assertEquals(listOf(1, 2, -4), listOf(2, 4, 5).map { U.binarySearchLineByOffset(it, lines) })
        // Positions above the first line clamp to 0 and positions below the last line clamp to 2,
        // while 35 in the gap gives -(2) - 1 = -3.
        assertEquals(listOf(0, 0, 1, -3, 2, 2), listOf(-5f, 0f, 25f, 35f, 45f, 100f).map { U.findLineAtPosition(lines, it) })

        // "ab אב" on two lines: the Hebrew run shares its line, so it takes the run direction.
        val mixed = TextLayoutData("ab \u05d0\u05d1", intArrayOf(0, 3))
        assertEquals(ResolvedDirection.Rtl, U.resolveCursorTarget(mixed, 3))
        assertEquals(ResolvedDirection.Ltr, U.resolveCursorTarget(mixed, 1))
        // An offset alone on its line falls back to the paragraph direction.
        assertEquals(ResolvedDirection.Ltr, U.resolveCursorTarget(TextLayoutData("ab\u05d0", intArrayOf(0, 2, 3)), 2))
        // Empty text still resolves, to Ltr.
        assertEquals(ResolvedDirection.Ltr, U.resolveCursorTarget(TextLayoutData("", intArrayOf(0)), 0))
    }

    @Test
    fun hashTable() {
        // Hashes are sorted ascending, hash 5 appears twice, and keys is indexed in step with
        // hashes.
        val table = HashArrayTable(intArrayOf(3, 5, 5, 9), arrayOf("a", "b", "c", "d"))
        // Among equal hashes the key picks the entry. A missing key with hash 5 would be inserted
        // after that run, at index 3, giving -4, and the absent hash 4 would be inserted at index
        // 1, giving -2.
        assertEquals(listOf(1, 2, -4, -2), listOf("b" to 5, "c" to 5, "x" to 5, "x" to 4).map { U.findEntryIndex(table, it.first, it.second) })
        // An empty table gives an insertion point of 0, encoded as -1.
        assertEquals(-1, U.findEntryIndex(HashArrayTable(IntArray(0), arrayOfNulls(0)), "a", 1))
        assertThrows(ConcurrentModificationException::class.java) { U.findEntryIndex(HashArrayTable(intArrayOf(3), arrayOf("a"), 4), "a", 9) }
        // Both arrays are replaced by arrays of the requested length.
        U.allocateArrays(table, 8)
        assertEquals(8, table.hashes.size)
        assertEquals(8, table.keys.size)
    }

    /**
     * Every item is vertical, 50 long on the main axis, and gives the same offset for every
     * placeable; position stores the main-axis offset it is given so the test can check where the
     * item was put.
     */
    class Item(private val index: Int, private val offset: Long = 0) : MeasuredLayoutItem {
        var placedAt: Int? = null
        override fun getIndex() = index
        override fun mainAxisSize() = 50
        override fun offsetAt(placeableIndex: Int) = offset
        override fun isVertical() = true
        override fun prepareForPlacement() {}
        override fun position(mainAxisOffset: Int, layoutWidth: Int, layoutHeight: Int) { placedAt = mainAxisOffset }
    }

    @Test
    fun lazyLayout() {
        val minuend = listOf(Item(1), Item(4))
        // List items 3 and 2 join every minuend item, 5 drops out, and the result is sorted by
        // index, while the minuend list is left unchanged.
        assertEquals(listOf(1, 2, 3, 4),
            U.filterByIndexRange(2, 4, arrayListOf(Item(5), Item(3), Item(2)), minuend).map { it.getIndex() })
        assertEquals(2, minuend.size)
        // An empty list gives back the shared EMPTY instance even though minuend is not empty.
        assertSame(EmptyListHolder.EMPTY, U.filterByIndexRange(2, 4, arrayListOf(), minuend))

        val parent = object : LayoutItemProvider {}
        val points = IndexList(intArrayOf(2, 5, 9), 3)
        val item5 = Item(5, 10L)
        val item9 = Item(9, 20L)
        val list = arrayListOf<MeasuredLayoutItem>(item5, item9)
        // The existing item for point 5 is returned, placed at -30 and removed from list, as the
        // next two assertions show.
        assertEquals(listOf(item5), U.adjustLayoutPositions(parent, 6, 10, list, points, 100, 0, 0) { Item(it) })
        assertEquals(-30, item5.placedAt)
        assertEquals(listOf(item9), list)
        // With item 5 gone from list, the second call builds its item through the factory and
        // places it at -100.
        val built = U.adjustLayoutPositions(parent, 6, 10, list, points, 100, 0, 0) { Item(it) }.single() as Item
        assertEquals(-100, built.placedAt)
        // With first index 1, which lies before the first point 2, nothing is returned.
        assertTrue(U.adjustLayoutPositions(parent, 1, 10, list, points, 100, 0, 0) { Item(it) }.isEmpty())
    }

    @Test
    fun bitsAndPacking() {
        // The bits from position 5 up are 0b11011, which is 27.
        assertEquals(27, U.extractBits(0b1101100000, 5))
        // The value goes to the high 32 bits. For -1 the low half stays zero, which shows the
        // value is not sign-extended into the low half.
        assertEquals(0x00000003_00000000L, U.packIntToLong(3))
        assertEquals(-1L shl 32, U.packIntToLong(-1))
        // Width is right minus left, 4 - 10 = -6, and is kept negative; height is 3 - 0 = 3. Both
        // are packed as raw float bits, width high and height low.
        val size = U.packRectSize(RectBounds(10f, 0f, 4f, 3f))
        assertEquals(-6f, Float.fromBits((size shr 32).toInt()))
        assertEquals(3f, Float.fromBits(size.toInt()))
        assertEquals("PointerId(value=7)", U.pointerIdToString(7))
        assertTrue(U.isSameId(4, 4))
        assertFalse(U.isSameId(4, 5))
        // getDefaultSequence gives a copy, so writing to it leaves DEFAULT_SEQUENCE unchanged.
        val sequence = U.getDefaultSequence()
        sequence[0] = 99
        assertEquals(1, U.DEFAULT_SEQUENCE[0])
        var calls = 0
        // The block does not run until value is first read, and later reads return the cached 1
        // without running it again.
        val lazy = U.callbackWrapper { ++calls }
        assertEquals(0, calls)
        assertEquals(1, lazy.value)
        assertEquals(1, lazy.value)
    }

    @Test
    fun filters() {
        assertTrue(U.hasAnyFilterFlag(FilterStatus(setOf(FilterFlags.secondary))))
        assertFalse(U.hasAnyFilterFlag(FilterStatus(setOf(FilterStates.enabled))))
        // Being enabled needs both the enabled state and a flag; the flag alone returns false.
        assertTrue(U.isFilterEnabled(FilterStatus(setOf(FilterStates.enabled, FilterFlags.primary))))
        assertFalse(U.isFilterEnabled(FilterStatus(setOf(FilterFlags.primary))))
    }

    @Test
    fun serializers() {
        val plain = object : ValueSerializer { override val descriptor = ValueDescriptor("Int") }
        val nullable = U.asNullable(plain)
        assertSame(plain, (nullable as NullableValueSerializer).inner)
        // Wrapping a wrapper that is already nullable returns it as is, so wrappers never nest.
        assertSame(nullable, U.asNullable(nullable))
        val pair = U.pairOf(plain, nullable)
        assertSame(plain, pair.first)
        assertSame(nullable, pair.second)
        // Called as Java does, ofItems wraps the caller's array.
        val items = arrayOf(Element(), Element())
        // Calling with a null receiver works only because ofItems is exposed as a static method.
        val list = EditorUtils::class.java.getMethod("ofItems", Array<Element>::class.java).invoke(null, items) as ElementList
        items[0] = Element()
        assertSame(items[0], list.items[0])
        U.checkNotNullValue("key", EntryValue())
        // The message carries the key, and the null value prints as "null".
        assertEquals("null value in entry: key=null",
            assertThrows(NullPointerException::class.java) { U.checkNotNullValue("key", null) }.message)
    }

    /**
     * x's float bits fill the high half and y's fill the low half; the mask stops a negative y
     * from setting the high bits.
     */
    private fun pack(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

    @Test
    fun drawBrushPath() {
        val calls = mutableListOf<List<Any?>>()
        val scope = object : DrawingScope {
            override fun drawPath(path: Any, color: Long, style: FillDrawStyle, blendMode: Int) { calls += listOf("path", path, color, style, blendMode) }
            override fun drawRect(color: Long, topLeft: Long, size: Long, alpha: Float, style: FillDrawStyle, blendMode: Int) {
                calls += listOf("rect", color, topLeft, size, alpha, style, blendMode)
            }
            override fun drawRoundRect(color: Long, topLeft: Long, size: Long, cornerRadius: Long, style: FillDrawStyle, blendMode: Int) {
                calls += listOf("round", color, topLeft, size, cornerRadius, style, blendMode)
            }
        }
        val fill = FillDrawStyle.INSTANCE
        U.drawBrushPath(scope, PathOutline("p"), 0xFF0000FF)
        // Outline (1, 2, 11, 22) draws as top-left (1, 2) and size (10, 20), with alpha 1.
        U.drawBrushPath(scope, RectOutline(RectBounds(1f, 2f, 11f, 22f)), 7)
        // The corner radius (4, 9) is drawn as (4, 4), so only its x part is used; the size comes
        // out as 5 - 1 = 4 by 10 - 2 = 8.
        U.drawBrushPath(scope, RoundedOutline(RoundedBounds(1f, 2f, 5f, 10f, pack(4f, 9f))), 8)
        // A rounded outline that carries a path draws that path instead of a rounded rect.
        U.drawBrushPath(scope, RoundedOutline(RoundedBounds(0f, 0f, 1f, 1f, 0), "q"), 9)
        assertEquals(listOf(
            listOf("path", "p", 0xFF0000FF, fill, 3),
            listOf("rect", 7L, pack(1f, 2f), pack(10f, 20f), 1f, fill, 3),
            listOf("round", 8L, pack(1f, 2f), pack(4f, 8f), pack(4f, 4f), fill, 3),
            listOf("path", "q", 9L, fill, 3)), calls)
        // A ShapeOutline subclass that no branch handles falls through the exhaustive when.
        assertThrows(NoWhenBranchMatchedException::class.java) { U.drawBrushPath(scope, object : ShapeOutline() {}, 0) }
    }

    private val noFrame = Continuation<Any?>(EmptyCoroutineContext) {}

    @Test
    fun systemPropertyAndFrame() {
        assertNull(U.getSystemProperty("ro.build.version.sdk"))
        // With no nested-frame element in the context, the callback's result comes back directly.
        assertEquals("frame", U.awaitNextFrame({ _: Long -> "frame" }, noFrame))
        val nested = Continuation<Any?>(object : AbstractCoroutineContextElement(FrameKeys.nestedKey) {}) {}
        // An element under FrameKeys.nestedKey makes the call return null.
        assertNull(U.awaitNextFrame({ _: Long -> "frame" }, nested))
    }

    private val ctx = InterpreterContext(Evaluator { _, value -> value })
    /**
     * A null leaves that index unset, which makes a hole.
     */
    private fun array(vararg values: Double?) = ArrayValue().apply { values.forEachIndexed { i, v -> if (v != null) put(i, NumberValue(v)) } }
    private fun num(value: ScriptValue?) = (value as NumberValue).value
    /**
     * Computing acc * 10 + value makes the fold order show up in the digits of the result.
     */
    private val digits = object : MethodValue() {
        override fun call(context: InterpreterContext, args: List<ScriptValue?>) = NumberValue(num(args[0]) * 10 + num(args[1]))
    }

    @Test
    fun reduceArray() {
        // Folding left gives (1 * 10 + 2) * 10 + 3 = 123, and false folds from the right to give
        // 321.
        assertEquals(123.0, num(U.reduceArray(array(1.0, 2.0, 3.0), ctx, arrayListOf(digits), true)), 0.0)
        assertEquals(321.0, num(U.reduceArray(array(1.0, 2.0, 3.0), ctx, arrayListOf(digits), false)), 0.0)
        // An initial value of 9 is folded first: ((9 * 10 + 1) * 10 + 2) * 10 + 3 = 9123.
        assertEquals(9123.0, num(U.reduceArray(array(1.0, 2.0, 3.0), ctx, arrayListOf(digits, NumberValue(9.0)), true)), 0.0)
        // The hole at index 1 is skipped, so only 1 and 3 are folded, giving 13.
        assertEquals(13.0, num(U.reduceArray(array(1.0, null, 3.0), ctx, arrayListOf(digits), true)), 0.0)
        assertEquals("Empty array with no initial value error",
            assertThrows(IllegalStateException::class.java) { U.reduceArray(ArrayValue(), ctx, arrayListOf(digits), true) }.message)
        assertEquals("Callback should be a method",
            assertThrows(IllegalArgumentException::class.java) { U.reduceArray(array(1.0), ctx, arrayListOf(NumberValue(1.0)), true) }.message)
        assertThrows(IllegalArgumentException::class.java) { U.reduceArray(array(1.0), ctx, arrayListOf(), true) }
        assertThrows(IllegalArgumentException::class.java) { U.reduceArray(array(1.0), ctx, arrayListOf(digits, digits, digits), true) }
        val failing = object : MethodValue() { override fun call(context: InterpreterContext, args: List<ScriptValue?>) = FailureValue() }
        assertEquals("Reduce operation failed",
            assertThrows(IllegalStateException::class.java) { U.reduceArray(array(1.0, 2.0), ctx, arrayListOf(failing), true) }.message)
    }

    @Test
    fun filterArray() {
        // The callback returns 1 when the element is above 1 and 0 otherwise.
        val aboveOne = CallbackFunction { _, args -> NumberValue(if (num(args[0]) > 1) 1.0 else 0.0) }
        // Lists (index, value) for set indices only, so holes and dropped entries are left out.
        fun stored(result: ArrayValue) = (0 until result.length()).filter { result.has(it) }.map { it to num(result.elementAt(it)) }
        val source = array(2.0, 0.5, null, 4.0)
        // Results keep their source indices, and the hole at index 2 never gets an entry in any of
        // the three calls.
        assertEquals(listOf(0 to 1.0, 3 to 1.0), stored(U.filterArray(source, ctx, aboveOne, null, true)))
        assertEquals(listOf(0 to 1.0, 1 to 0.0, 3 to 1.0), stored(U.filterArray(source, ctx, aboveOne, null, null)))
        assertEquals(listOf(0 to 1.0), stored(U.filterArray(source, ctx, aboveOne, false, null)))
    }
}
