package unnamed

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.lantatra.removebg.R
import java.io.File
import java.security.GeneralSecurityException
import javax.crypto.Mac

abstract class EditorUtils : MacPrimitive, EditorMarker {

    companion object {

        @JvmStatic
        fun checkNotNullValue(key: String, value: EntryValue?) {
            // Only a null value reaches FailureReporter.reportNullValue, and the message names the
            // key, so a missing value for key k reads as k=null; a non-null value returns with no
            // effect.
            if (value == null) {
                FailureReporter.reportNullValue("null value in entry: $key=null")
            }
        }

        @JvmStatic
        fun forEachLineInRange(ranges: ArrayList<ParagraphEntry>, range: Long, block: (ParagraphEntry) -> Unit) {
            // Calls block for each non-empty paragraph that overlaps the packed range. The walk
            // starts at the paragraph holding TextRanges.min(range), found by findParagraphIndex,
            // so ranges must be non-empty and sorted, and that minimum must not pass the last
            // paragraph's end. It stops at the first paragraph starting at or beyond
            // TextRanges.max(range). Example: paragraphs [0,5), [5,5), [5,9) with range 3..7 visit
            // [0,5) and [5,9), while [5,5) is skipped as empty.
            val startOffset = TextRanges.min(range)
            for (lineIndex in findParagraphIndex(startOffset, ranges) until ranges.size) {
                val line = ranges[lineIndex]
                if (line.startIndex >= TextRanges.max(range)) break
                if (line.startIndex == line.endIndex) continue
                block(line)
            }
        }

        @JvmStatic
        fun binarySearchLineByOffset(offset: Int, lines: List<ParagraphEntry>): Int {
            // Binary search for the line whose half-open span from startLineIndex to endLineIndex
            // holds offset; lines must be sorted and must not overlap. Example: lines [0,3) and
            // [3,7) with offset 5 test index 0 first, which ends at 3, so the search moves right
            // to index 1, which holds 5 and is returned. Offset 9 moves low past both lines and
            // returns -3.
            var low = 0
            var high = lines.size - 1
            while (low <= high) {
                // ushr 1 halves the sum as an unsigned value, so the midpoint stays correct even
                // if low + high overflows Int.
                val mid = (low + high) ushr 1
                val cmp = compareLineToOffset(offset, lines[mid])
                if (cmp < 0) {
                    low = mid + 1
                } else {
                    // Reached with cmp of 0 or more; only 0, meaning the offset lies inside this
                    // line, returns, and a positive cmp moves the upper bound left.
                    if (cmp <= 0) return mid
                    high = mid - 1
                }
            }
            // The miss result is -(low + 1), which stays negative even when the insertion point is
            // 0, so callers can tell a miss from index 0.
            return -(low + 1)
        }

        /**
         * An offset equal to a line's end gives -1 here, so it counts as belonging to the next
         * line rather than this one.
         */
        private fun compareLineToOffset(offset: Int, line: ParagraphEntry): Int = when {
            line.startLineIndex > offset -> 1
            line.endLineIndex <= offset -> -1
            else -> 0
        }

        @JvmStatic
        fun findLineAtPosition(lines: ArrayList<ParagraphEntry>, position: Float): Int {
            if (position <= 0f) return 0
            if (position >= lines.last().bottom) return lines.size - 1
            var low = 0
            var high = lines.size - 1
            // Same search shape as binarySearchLineByOffset, but over float spans from top up to
            // bottom. Example: lines spanning 0 to 20 and 20 to 40 with position 25 check index 0,
            // whose bottom 20 is at or above 25 is false, so it goes right to index 1, which holds
            // 25 and is returned. A position in a gap between one bottom and the next top yields a
            // negative insertion result.
            while (low <= high) {
                val mid = (low + high) ushr 1
                val line = lines[mid]
                val cmp = compareLineToPosition(position, line)
                if (cmp < 0) {
                    low = mid + 1
                } else {
                    if (cmp <= 0) return mid
                    high = mid - 1
                }
            }
            return -(low + 1)
        }

        private fun compareLineToPosition(position: Float, line: ParagraphEntry): Int = when {
            line.top > position -> 1
            line.bottom <= position -> -1
            else -> 0
        }

        // Uses the run direction when the offset shares a line with a neighbouring offset.
        @JvmStatic
        fun resolveCursorTarget(text: TextLayoutData, offset: Int): ResolvedDirection {
            // Empty text always falls through to paragraphDirection, since lineForOffset is only
            // consulted when the content has characters.
            val layout = text.layoutInput
            val input = text.paragraphs
            if (layout.text.content.length != 0) {
                val line = input.lineForOffset(offset)
                // The checks against 0 and against the content length keep offset - 1 and offset +
                // 1 inside the text before lineForOffset is asked. Example: for offset 0 in a
                // two-character text only offset 1 is compared, and for offset 2 only offset 1; an
                // offset whose compared neighbours all lie on other lines takes
                // paragraphDirection.
                if (offset != 0 && line == input.lineForOffset(offset - 1) ||
                    offset != layout.text.content.length && line == input.lineForOffset(offset + 1)
                ) {
                    return text.bidiRunDirection(offset)
                }
            }
            return text.paragraphDirection(offset)
        }

        @JvmStatic
        fun asNullable(serializer: ValueSerializer): ValueSerializer {
            // A serializer whose descriptor already reports nullable is returned as is; any other
            // one is wrapped in a new NullableValueSerializer on every call.
            if (serializer.descriptor.isNullable()) {
                return serializer
            }
            return NullableValueSerializer(serializer)
        }

        /**
         * Wraps the vararg array with asList, which gives a fixed-size list view over that array
         * rather than a separate copy.
         */
        @JvmStatic
        fun ofItems(vararg items: Element): ElementList = ElementList(items.asList())

        const val ZERO = 0

        /**
         * Comparator that filterByIndexRange passes to ListSorting.sortWith; this one instance is
         * shared by all of those calls.
         */
        @JvmField
        val DEFAULT_LIST_FORMAT = SortComparator(12.toByte())

        // Searches both directions around a hash match for an equal key.
        @JvmStatic
        fun findEntryIndex(table: HashArrayTable, key: Any?, hash: Int): Int {
            // Looks up key in parallel arrays where table.hashes is sorted and table.keys at an
            // index belongs to the hash at that index; only the first size entries count. An empty
            // table returns -1 at once, the miss encoding for insertion point 0.
            val size = table.size
            if (size == 0) return -1
            val index = try {
                ArraySearch.binarySearch(size, hash, table.hashes)
            } catch (ignored: IndexOutOfBoundsException) {
                Failures.concurrentModification()
                return 0
            }
            // A negative search result is handed back unchanged, without any key comparison.
            if (index < 0) return index
            // Several keys can share one hash and the search may land anywhere inside that run, so
            // the hit index is tested first, then the run to its right, then the run to its left.
            if (key == table.keys[index]) return index
            var right = index + 1
            while (right < size && table.hashes[right] == hash) {
                if (key == table.keys[right]) return right
                right++
            }
            for (left in index - 1 downTo 0) {
                if (table.hashes[left] != hash) break
                if (key == table.keys[left]) return left
            }
            // A miss inside a hash run returns right.inv(), which equals -(right + 1), with right
            // the first index after the run. Example: hashes [3, 7, 7, 9], hash 7, key absent, hit
            // at index 1; the right scan stops at index 3, the left scan stops at the 3 at index
            // 0, and -4 comes back, naming insertion index 3.
            return right.inv()
        }

        @JvmStatic
        fun allocateArrays(table: HashArrayTable, entryCount: Int) {
            // Replaces both arrays with fresh ones of entryCount slots, hashes zeroed and keys
            // null; table.size is not changed here.
            table.hashes = IntArray(entryCount)
            table.keys = arrayOfNulls(entryCount)
        }

        /**
         * A zero-length array has no element that could be changed, so this one instance can be
         * handed out wherever an empty stack trace is needed.
         */
        @JvmField
        val EMPTY_STACK_TRACE = arrayOf<StackTraceElement>()

        @JvmField
        val LARGE_POOL = ObjectPool(1022)

        /**
         * Shared zero-length byte array; like EMPTY_STACK_TRACE it holds nothing that can be
         * altered.
         */
        @JvmField
        val EMPTY_BYTES = ByteArray(0)

        @JvmStatic
        fun filterByIndexRange(
            startIndex: Int,
            endIndex: Int,
            subtrahend: ArrayList<MeasuredLayoutItem>,
            minuend: List<MeasuredLayoutItem>
        ): List<MeasuredLayoutItem> {
            // Returns a new sorted list with every element of minuend plus the subtrahend elements
            // whose index lies in startIndex..endIndex, both ends inclusive. When subtrahend is
            // empty, the shared EmptyListHolder.EMPTY comes back instead, without minuend's
            // elements. Example: minuend with indices 2 and 8, subtrahend with indices 1, 4 and 6,
            // and range 3..6 give a list of indices 2, 8, 4, 6 that is then sorted with
            // DEFAULT_LIST_FORMAT.
            if (subtrahend.isEmpty()) return EmptyListHolder.EMPTY
            // Additions and sorting happen on this copy, so the caller's minuend list is left as
            // it was.
            val mutableMinuend = ArrayList(minuend)
            for (element in subtrahend) {
                val index = element.getIndex()
                if (startIndex <= index && index <= endIndex) {
                    mutableMinuend.add(element)
                }
            }
            ListSorting.sortWith(mutableMinuend, DEFAULT_LIST_FORMAT)
            return mutableMinuend
        }

        // Places the last insertion point before [start] at a position limited by the visible items.
        @JvmStatic
        fun adjustLayoutPositions(
            parent: LayoutItemProvider?,
            start: Int,
            end: Int,
            list: ArrayList<MeasuredLayoutItem>,
            insertionPoints: IndexList,
            reservedWidth: Int,
            targetPosition: Int,
            maxAfterPosition: Int,
            getItem: (Int) -> MeasuredLayoutItem
        ): List<MeasuredLayoutItem> {
            // Returns the shared empty list when there is no parent, no visible item or no
            // insertion point. The list argument is changed further down: a moved item found in it
            // is removed, and the caller is left holding the shortened list.
            if (parent == null || list.isEmpty()) return EmptyListHolder.EMPTY
            val pointCount = insertionPoints.size
            if (pointCount == 0) return EmptyListHolder.EMPTY
            val movedItemIds: MutableIndexList
            if (end - start >= 0 && pointCount != 0) {
                val range = 0 until pointCount
                var position = range.first
                val last = range.last
                var lastBefore = -1
                if (position <= last) {
                    // Walks the insertion points from the front while each is at or below start,
                    // keeping the last one seen; the walk stops at the first larger point, so with
                    // ascending points lastBefore ends as the largest point not past start.
                    // Example: points [2, 5, 9] with start 6 give 5, start 10 gives 9, and start 1
                    // leaves -1.
                    while (insertionPoints.get(position) <= start) {
                        lastBefore = insertionPoints.get(position)
                        if (position == last) break
                        position++
                    }
                }
                // At most one item id is moved: the chosen insertion point, or none when no point
                // qualified or end is below start.
                if (lastBefore == -1) {
                    movedItemIds = IndexLists.EMPTY
                } else {
                    movedItemIds = MutableIndexList(1)
                    movedItemIds.add(lastBefore)
                }
            } else {
                movedItemIds = IndexLists.EMPTY
            }
            val affectedElements = ArrayList<MeasuredLayoutItem>()
            val preExistingElements = ArrayList<MeasuredLayoutItem>(list.size)

            // Collects the visible items whose index equals one of the insertion points, in list
            // order; the first of these that is not the moved item becomes the reference for its
            // placement.
            for (element in list) {
                val index = element.getIndex()
                val points = insertionPoints.content
                val pointTotal = insertionPoints.size
                for (pointIndex in 0 until pointTotal) {
                    if (points[pointIndex] == index) {
                        preExistingElements.add(element)
                        break
                    }
                }
            }

            val movedIds = movedItemIds.content
            val movedCount = movedItemIds.size
            for (idIndex in 0 until movedCount) {
                val itemId = movedIds[idIndex]
                // An item already in list is taken out of it and keeps its current main-axis
                // offset; one not in list is fetched through getItem and gets Int.MIN_VALUE as its
                // current position, the same sentinel used for a missing reference.
                val existingElementPosition = list.indexOfFirst { it.getIndex() == itemId }
                val element = if (existingElementPosition == -1) getItem(itemId) else list.removeAt(existingElementPosition)
                val size = element.mainAxisSize()
                val currentPosition =
                    if (existingElementPosition == -1) Int.MIN_VALUE else element.firstMainAxisOffset()
                val referenceElement = preExistingElements.firstOrNull { it.getIndex() != itemId }
                val referencePosition = referenceElement?.firstMainAxisOffset() ?: Int.MIN_VALUE
                // The start position is at least -reservedWidth and, when a reference exists, no
                // later than the reference start minus the item size, so the item's end does not
                // pass the reference's start. Example: reservedWidth 100, size 40, current offset
                // 50 and reference at 30 give max(-100, 50) = 50, then min(50, -10) = -10; with no
                // current offset it is min(-100, -10) = -100.
                var maxPosition =
                    if (currentPosition == Int.MIN_VALUE) -reservedWidth else maxOf(-reservedWidth, currentPosition)
                if (referencePosition != Int.MIN_VALUE) {
                    maxPosition = minOf(maxPosition, referencePosition - size)
                }
                // prepareForPlacement runs before position, and an item is added to the result
                // only after it has been placed, so callers receive placed items only.
                element.prepareForPlacement()
                element.position(maxPosition, targetPosition, maxAfterPosition)
                affectedElements.add(element)
            }
            return affectedElements
        }

        private fun MeasuredLayoutItem.firstMainAxisOffset(): Int {
            // offsetAt(0) packs two ints into one Long; a vertical item takes the low 32 bits and
            // any other item the high 32 bits. Example: packed 0x0000000A00000014 gives 20 when
            // vertical and 10 otherwise.
            val offset = offsetAt(0)
            return (if (isVertical()) offset and 0xFFFFFFFFL else offset shr 32).toInt()
        }

        @JvmField
        val DEFAULT_SEQUENCE = intArrayOf(1, 2, 3, 4, 5, 6, 7)

        /**
         * Returns a copy, so a caller that changes the returned array leaves DEFAULT_SEQUENCE as
         * it was.
         */
        @JvmStatic
        fun getDefaultSequence(): IntArray = DEFAULT_SEQUENCE.clone()

        /**
         * Wraps callback in a LazyValue with ThreadSafetyMode.DEFAULT; callback itself is not run
         * by this call.
         */
        @JvmStatic
        fun callbackWrapper(callback: () -> Any?): LazyValue = LazyValue(ThreadSafetyMode.DEFAULT, callback)

        /**
         * Returns the five bits starting at bitPosition, so the result is always 0 to 31. Example:
         * value 928, binary 1110100000, with bitPosition 5 shifts down to 29, binary 11101, and
         * the mask keeps all five bits, giving 29.
         */
        @JvmStatic
        fun extractBits(value: Int, bitPosition: Int): Int = (value shr bitPosition) and 0b11111

        @JvmStatic
        fun hasAnyFilterFlag(status: FilterStatus): Boolean {
            // True when either the primary or the secondary flag is present in status.flags;
            // isFilterEnabled below tests the enabled state instead.
            val flag = status.flags
            return flag.contains(FilterFlags.primary) || flag.contains(FilterFlags.secondary)
        }

        @JvmStatic
        fun isFilterEnabled(status: FilterStatus): Boolean {
            val flag = status.flags
            return flag.contains(FilterStates.enabled)
        }

        @JvmStatic
        fun findParagraphIndex(offset: Int, ranges: List<ParagraphEntry>): Int {
            // ranges must be non-empty, since last() throws NoSuchElementException on an empty
            // list, and an offset beyond the last paragraph's end is sent to ArgumentErrors.fail
            // before any search.
            val lastParagraphEnd = ranges.last().endIndex
            if (offset > ranges.last().endIndex) {
                ArgumentErrors.fail("Index $offset should be less or equal than last line's end $lastParagraphEnd")
            }

            var low = 0
            var high = ranges.size - 1
            var index = 0
            var found = false
            while (low <= high) {
                index = (low + high) ushr 1
                val range = ranges[index]
                // Same half-open rule as compareLineToOffset: with paragraphs [0,4) and [4,10),
                // offset 4 is found at index 1, not 0.
                val cmp = if (range.startIndex > offset) 1 else if (range.endIndex <= offset) -1 else 0
                if (cmp < 0) {
                    low = index + 1
                } else {
                    if (cmp <= 0) {
                        found = true
                        break
                    }
                    high = index - 1
                }
            }

            // This path is taken when no half-open range holds the offset. An offset equal to the
            // last end belongs to the last paragraph; one in a gap becomes -(insertion point + 1),
            // which is always negative, so the failure below is reached.
            if (!found) {
                index = if (offset == lastParagraphEnd) ranges.lastIndex else -(low + 1)
            }
            // Only an index inside the list is returned directly; anything else goes to
            // ArgumentErrors.fail with the offset and the paragraph list in the message.
            if (index in ranges.indices) {
                return index
            }
            ArgumentErrors.fail(
                "Found paragraph index $index should be in range [0, ${ranges.size}).\nDebug info: index=$offset, paragraphs=[${
                    JoinHelpers.joinWith(ranges, null, ParagraphFormatter(28.toByte()), 31)
                }]"
            )
            return index
        }

        @JvmStatic
        fun isSameId(id1: Long, id2: Long): Boolean = id1 == id2

        @JvmStatic
        fun pairOf(first: ValueSerializer, second: ValueSerializer): DualSerializer {
            return DualSerializer(first, second, 1)
        }

        @JvmStatic
        fun drawBrushPath(drawScope: DrawingScope, brush: ShapeOutline, center: Long) {
            // Each branch uses the fill style and the default blend mode and passes center
            // unchanged as the first drawing argument; only drawRect is also given the alpha of
            // 1.0f. Any outline other than these three types goes to Failures.noWhenBranchMatched.
            val alpha = 1.0f
            val style = FillDrawStyle.INSTANCE
            val blendMode = BlendModes.defaultMode

            when (brush) {
                is PathOutline -> drawScope.drawPath(brush.path, center, style, blendMode)
                is RectOutline -> {
                    val size = brush.rect
                    // The rect branch packs its top-left corner and its width and height into
                    // Longs with the float layout of packFloats before calling drawRect.
                    val topLeft = packFloats(size.left, size.top)
                    drawScope.drawRect(center, topLeft, packRectSize(size), alpha, style, blendMode)
                }
                is RoundedOutline -> {
                    val path = brush.path
                    if (path != null) {
                        drawScope.drawPath(path, center, style, blendMode)
                    } else {
                        val rrect = brush.roundRect
                        // Without a path, the first component of topLeftRadius, taken from its
                        // high 32 bits, is used for both halves of cornerRadius, and it is the
                        // only radius passed to drawRoundRect.
                        val roundRadius = Float.fromBits((rrect.topLeftRadius shr 32).toInt())
                        val topLeft = packFloats(rrect.left, rrect.top)
                        val size = packFloats(rrect.width(), rrect.height())
                        val cornerRadius = packFloats(roundRadius, roundRadius)
                        drawScope.drawRoundRect(center, topLeft, size, cornerRadius, style, blendMode)
                    }
                }
                else -> Failures.noWhenBranchMatched()
            }
        }

        /**
         * Puts first's float bits in the high 32 bits and second's in the low 32 bits. The mask is
         * needed because toLong sign-extends, so a float with its sign bit set, such as -1.0f,
         * would otherwise fill the high half with ones and wipe out first.
         */
        private fun packFloats(first: Float, second: Float): Long =
            (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xFFFFFFFFL)

        @JvmStatic
        fun packRectSize(initializedRect: RectBounds): Long {
            // Width is right - left and height is bottom - top, packed with the same layout and
            // mask as packFloats; a rect whose right lies left of its left yields a negative
            // width.
            val width = initializedRect.right - initializedRect.left
            val height = initializedRect.bottom - initializedRect.top
            return (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)
        }

        @JvmStatic
        fun pointerIdToString(pointerId: Long): String = "PointerId(value=$pointerId)"

        /**
         * Places value in the high 32 bits and leaves the low 32 bits zero. Example: 3 becomes
         * 0x0000000300000000, and -1 becomes 0xFFFFFFFF00000000 because toLong sign-extends before
         * the shift.
         */
        @JvmStatic
        fun packIntToLong(value: Int): Long = value.toLong() shl 32

        @JvmStatic
        fun setSpanReplacing(spannableStringBuilder: SpannableStringBuilder, span: Any, start: Int, end: Int) {
            // Only spans of this class or its subclasses with the same start, end and flags are
            // removed first, so repeated calls leave one such span per range. Overlapping or
            // differently flagged spans stay.
            val spanClass = span.javaClass
            // The exact matches are gathered into a separate list before any removal, so removing
            // spans does not change the array being filtered.
            val removeSpans = spannableStringBuilder.getSpans(start, end, spanClass).filter { spanToRemove ->
                spannableStringBuilder.getSpanStart(spanToRemove) == start && spannableStringBuilder.getSpanEnd(spanToRemove) == end &&
                    spannableStringBuilder.getSpanFlags(spanToRemove) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            }

            // Removal comes before setSpan, so passing the same span object again removes its old
            // entry and then sets it once more with the same range and flags.
            removeSpans.forEach { spanToRemove -> spannableStringBuilder.removeSpan(spanToRemove) }
            spannableStringBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        @JvmStatic
        fun getSystemProperty(key: String): String? = try {
            // Reads android.os.SystemProperties through reflection; a missing class or method, an
            // access failure or any exception thrown by get yields null, and a result that is not
            // a String also yields null through as?.
            Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String::class.java).invoke(null, key) as? String
        } catch (ignored: Exception) {
            null
        }

        @JvmStatic
        fun awaitNextFrame(onFrame: Function1<*, *>, continuation: ContinuationRef): Any? {
            // The frame clock is looked up only when the coroutine context carries no element
            // under FrameKeys.nestedKey; otherwise FailureReporter.reportIllegalState is called
            // and null returned. withFrame receives onFrame and the continuation, and its result
            // is returned as is.
            if (continuation.context.get(FrameKeys.nestedKey) == null) {
                return RuntimeHelpers.frameClockOf(continuation.context).withFrame(onFrame, continuation)
            }
            FailureReporter.reportIllegalState()
            return null
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun createDemHelper(parameters: EncryptionParameters): DemHelper {
            // PrimaryDemParameters gets its own helper, while SecondaryDemParameters and
            // TertiaryDemParameters both go to SharedDemHelper; any other parameter type throws
            // GeneralSecurityException naming the parameters.
            val demParameters = parameters.demParameters
            if (demParameters is PrimaryDemParameters) {
                return PrimaryDemHelper(demParameters)
            }
            if (demParameters is SecondaryDemParameters) {
                return SharedDemHelper(demParameters)
            }
            if (demParameters !is TertiaryDemParameters) {
                throw GeneralSecurityException("Unsupported DEM parameters: $demParameters")
            }
            return SharedDemHelper(demParameters)
        }

        // Prefers the provider-backed CMAC and falls back to the software one when it is unavailable.
        @JvmStatic
        fun createCmac(key: CmacKey): MacPrimitive {
            // The software CMAC is built before the try, so it exists on every path: returned
            // alone when the provider cannot be used, or passed as the first argument of
            // FallbackCmac.
            val keyBytes = key.keyBytes
            val access = SecretAccess.granted
            val softwareCmac = SoftwareCmac(keyBytes.toByteArray(access))
            try {
                val provider = SecurityProviders.conscrypt()
                    ?: throw GeneralSecurityException("Conscrypt not available")
                // Mac.getInstance is called only as a probe and its result is dropped; if
                // Conscrypt lacks AESCMAC it throws NoSuchAlgorithmException, a
                // GeneralSecurityException, and the catch returns the software CMAC.
                Mac.getInstance("AESCMAC", provider)
                val providerCmac = ProviderCmac(keyBytes.toByteArray(access), provider)
                return FallbackCmac(softwareCmac, providerCmac)
            } catch (ignored: GeneralSecurityException) {
                return softwareCmac
            }
        }

        @JvmStatic
        fun reduceArray(
            array: ArrayValue,
            context: InterpreterContext,
            args: ArrayList<ScriptValue>,
            fromLeft: Boolean
        ): ScriptValue? {
            // reduce takes one or two arguments: the callback and an optional initial value.
            ArgumentChecks.requireAtLeast("reduce", 1, args)
            ArgumentChecks.requireAtMost("reduce", 2, args)
            val callbackArg = args[0]
            val callback = (context.evaluator as Evaluator).evaluate(context, callbackArg)
            // Only a MethodValue is accepted as callback; anything else falls through to
            // Failures.illegalArgument and null.
            if (callback is MethodValue) {
                var accumulator: ScriptValue?
                if (args.size == 2) {
                    val initialArg = args[1]
                    accumulator = (context.evaluator as Evaluator).evaluate(context, initialArg)
                    if (accumulator is FailureValue) {
                        Failures.illegalArgument("Failed to parse initial value")
                        return null
                    }
                } else {
                    if (array.length() == 0) {
                        StateFailures.illegalState("Empty array with no initial value error")
                        return null
                    }
                    // A null accumulator marks that no initial value exists; the same holds if the
                    // initial argument evaluates to null, and then the first visited element
                    // becomes the seed.
                    accumulator = null
                }
                val length = array.length()
                // Direction lives in step, and the loop test (endIndex - index) * step >= 0 works
                // for both directions. Example: length 3 from the right with no initial value
                // seeds with element 2, then visits 1 and 0; at index -1 the test gives (0 + 1) *
                // -1 = -1 and the loop stops.
                var index = if (fromLeft) 0 else length - 1
                val endIndex = if (fromLeft) length - 1 else 0
                val step = if (fromLeft) 1 else -1
                if (accumulator == null) {
                    accumulator = array.elementAt(index)
                    index += step
                }
                while ((endIndex - index) * step >= 0) {
                    // Indices the array does not hold are skipped without a callback call; the
                    // callback receives the accumulator, the element, the index as a NumberValue
                    // and the array itself, and its result becomes the next accumulator.
                    if (array.has(index)) {
                        val current = array.elementAt(index)
                        accumulator = callback.call(
                            context,
                            listOf<ScriptValue?>(accumulator, current, NumberValue(index.toDouble()), array)
                        )
                        if (accumulator is FailureValue) {
                            StateFailures.illegalState("Reduce operation failed")
                            return null
                        }
                    }
                    index += step
                }
                return accumulator
            }
            Failures.illegalArgument("Callback should be a method")
            return null
        }

        @JvmStatic
        fun filterArray(
            array: ArrayValue,
            context: InterpreterContext,
            callback: CallbackFunction,
            stopOn: Boolean?,
            keepOnly: Boolean?
        ): ArrayValue {
            // Builds a new ArrayValue and puts each kept result under the same index it had in
            // array.
            val result = ArrayValue()
            val iterator = array.indexIterator()
            while (iterator.hasNext()) {
                val index = iterator.next() as Int
                if (!array.has(index)) {
                    continue
                }
                val element = array.elementAt(index)
                val outcome = callback.call(context, listOf<ScriptValue?>(element, NumberValue(index.toDouble()), array))
                // A null stopOn never equals a Boolean, so iteration then runs to the end;
                // otherwise the first outcome whose boolean value equals stopOn ends the loop
                // before that outcome is stored.
                if (outcome.asBoolean().equals(stopOn)) {
                    break
                }
                // A non-null keepOnly keeps only outcomes whose boolean value matches it; a null
                // keepOnly keeps every outcome.
                if (keepOnly != null && !outcome.asBoolean().equals(keepOnly)) {
                    continue
                }
                // The callback's outcome is stored, not the element, so callers read callback
                // results under the kept indices.
                result.put(index, outcome)
            }
            return result
        }

        /**
         * Builds the path datastore/name inside filesDir of the application context; neither the
         * file nor its directory is created by this call.
         */
        @JvmStatic
        fun getDataStoreFile(context: Context, name: String): File =
            File(context.applicationContext.filesDir, "datastore/$name")

        // Provides a single composition local value to [content].
        @JvmStatic
        fun ContentWrapper(
            provided: ProvidedLocal,
            content: (ComposeContext, Int) -> Unit,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // The restart group opened here is closed by endRestartGroup at the end, and keyed
            // group 201 is closed by the second end(false) after content runs, so the order of
            // those end calls has to stay as it is.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-149765515)
            val invalidStack = impl.providersInvalidStack
            var parentScope = impl.currentLocalScope()
            impl.startKeyedGroup(201, GroupKeys.providerKey)
            val remembered = impl.rememberedValue()
            // The holder stored on the previous pass is read back; EMPTY means this slot holds no
            // value yet.
            val previousHolder = if (remembered == ComposerMarkers.EMPTY) null else remembered as ValueHolder
            val local = provided.local as LocalDefinition
            // updatedHolder receives the previous holder; when it returns an equal holder nothing
            // is written, and unchanged stays true for the skip test below.
            val newHolder = local.updatedHolder(provided, previousHolder)
            val unchanged = newHolder == previousHolder
            if (!unchanged) {
                impl.updateRememberedValue(newHolder)
            }
            val changed: Boolean
            // On first insertion the value enters the scope when it may override or the parent has
            // no value for this local yet; otherwise the parent's value stays visible.
            if (impl.inserting) {
                if (provided.canOverride || !parentScope.containsKey(local)) {
                    parentScope = parentScope.putValue(local, newHolder)
                }
                impl.writerHasProvider = true
                changed = false
            } else {
                val reader = impl.reader
                // On recomposition the scope stored by the previous pass is read from the reader's
                // current slot.
                val oldScope = reader.slotAt(reader.currentGroup, reader.currentSlot) as LocalValueMap
                if (impl.isSkipping() && unchanged || !provided.canOverride && parentScope.containsKey(local)) {
                    // This test reduces to !impl.providersInvalid, so the old scope is reused only
                    // when providers are not already marked invalid.
                    if (unchanged && !impl.providersInvalid || !impl.providersInvalid) {
                        parentScope = oldScope
                    }
                } else {
                    parentScope = parentScope.putValue(local, newHolder)
                }
                // changed is true while reusing or when the scope object differs by identity from
                // the stored one; recordProviderUpdate therefore runs only on this recomposition
                // path, since the inserting branch sets changed to false.
                changed = impl.reusing || oldScope !== parentScope
            }
            if (changed && !impl.inserting) {
                impl.recordProviderUpdate(parentScope)
            }
            // The outer providersInvalid is saved before being replaced with changed, so content
            // composed below sees whether this scope changed, and the pop after content restores
            // the outer flag; a nested ContentWrapper reads that flag in its own skip test.
            invalidStack.push(if (impl.providersInvalid) 1 else 0)
            impl.providersInvalid = changed
            impl.providerCache = parentScope
            impl.startGroupWithData(GroupKeys.localMapKey, 202, 0, parentScope)
            // The caller's change bits for content are moved down three places into the low bit
            // range that callees test for their first parameter. Example: changedFlags 56, binary
            // 111000, shifts to 7 and is masked with 0xe to 6.
            content.invoke(impl, (changedFlags shr 3) and 0xe)
            impl.end(false)
            impl.end(false)
            impl.providersInvalid = invalidStack.pop() != 0
            // providerCache holds parentScope only while content runs and is cleared afterwards.
            impl.providerCache = null
            val scope = impl.endRestartGroup()
            if (scope != null) {
                // The restart scope keeps a block built from provided, content and changedFlags,
                // so this call can be repeated with the same arguments.
                scope.updateBlock = RestartBlock(provided, content, changedFlags, 1.toByte())
            }
        }

        // Provides several composition local values to [content].
        @JvmStatic
        fun MultiContentWrapper(
            values: Array<ProvidedLocal>,
            content: (ComposeContext, Int) -> Unit,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Follows ContentWrapper's pattern for an array of provided values, but stores both
            // the merged scope and the resolved values in slots of group 204 so the next pass can
            // compare them.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(415205898)
            val invalidStack = impl.providersInvalidStack
            val parentScope = impl.currentLocalScope()
            impl.startKeyedGroup(201, GroupKeys.providerKey)
            val providers: LocalValueMap
            val changed: Boolean
            if (impl.inserting) {
                // On insertion there are no earlier values, so resolution runs against an empty
                // local map, and the builder starts from parentScope so the new values are layered
                // over what the parent provides.
                val newValues = ProviderResolution.resolveProviders(values, parentScope, LayoutHelpers.emptyLocalMap())
                val builder = LocalValueMapBuilder()
                builder.ownership = OwnershipToken()
                builder.node = parentScope.node
                builder.size = parentScope.size
                builder.map = parentScope
                builder.putAll(newValues)
                providers = builder.build()
                // Slot 0 receives the merged scope and slot 1 the resolved values; the
                // recomposition path reads them back with groupSlot at those same positions, so
                // the write order must match.
                impl.startKeyedGroup(204, GroupKeys.providerMapsKey)
                impl.advanceSlot()
                impl.updateSlotValue(providers)
                impl.advanceSlot()
                impl.updateSlotValue(newValues)
                impl.end(false)
                impl.writerHasProvider = true
                changed = false
            } else {
                val reader = impl.reader
                val oldScope = reader.groupSlot(reader.currentGroup, 0) as LocalValueMap
                val valuesReader = impl.reader
                val oldValues = valuesReader.groupSlot(valuesReader.currentGroup, 1) as LocalValueMap
                val newValues = ProviderResolution.resolveProviders(values, parentScope, oldValues)
                // When skipping, not reusing, and the freshly resolved values equal the stored
                // ones, group 204 is skipped whole: its node count is added to groupNodeCount and
                // the stored scope is reused without building a new one.
                if (impl.isSkipping() && !impl.reusing && oldValues == newValues) {
                    val nodeCount = impl.groupNodeCount
                    impl.groupNodeCount = impl.reader.skipGroup() + nodeCount
                    providers = oldScope
                    changed = false
                } else {
                    val builder = LocalValueMapBuilder()
                    builder.ownership = OwnershipToken()
                    builder.node = parentScope.node
                    builder.size = parentScope.size
                    builder.map = parentScope
                    builder.putAll(newValues)
                    providers = builder.build()
                    impl.startKeyedGroup(204, GroupKeys.providerMapsKey)
                    impl.advanceSlot()
                    impl.updateSlotValue(providers)
                    impl.advanceSlot()
                    impl.updateSlotValue(newValues)
                    impl.end(false)
                    // Change is judged here by equality of the rebuilt scope with the stored one,
                    // where ContentWrapper tests identity.
                    changed = impl.reusing || providers != oldScope
                }
            }
            if (changed && !impl.inserting) {
                impl.recordProviderUpdate(providers)
            }
            // Same save, replace and restore of providersInvalid around content as in
            // ContentWrapper.
            invalidStack.push(if (impl.providersInvalid) 1 else 0)
            impl.providersInvalid = changed
            impl.providerCache = providers
            impl.startGroupWithData(GroupKeys.localMapKey, 202, 0, providers)
            content.invoke(impl, (changedFlags shr 3) and 0xe)
            impl.end(false)
            impl.end(false)
            impl.providersInvalid = invalidStack.pop() != 0
            impl.providerCache = null
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RestartBlock(values, content, changedFlags, 2.toByte())
            }
        }

        @JvmStatic
        fun ThemedTextSection(
            title: String?,
            textFieldValue: String,
            onTextFieldValueChange: (String) -> Unit,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Only textFieldValue gets a change check here; title and onTextFieldValueChange rely
            // on whatever bits the caller put in changedFlags.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(968162967)
            val dirty = (if (impl.changed(textFieldValue)) 32 else 16) or changedFlags
            // (dirty and 0x93) equals 146 only when bits 2, 16 and 128 are set and the lowest bit
            // is clear. Example: an unchanged textFieldValue adds 16, and with 2 and 128 from
            // changedFlags the test is false and the body may be skipped; a changed value adds 32
            // instead, which makes the test true.
            if (impl.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                val palette = ThemeAccess.colors(impl)
                // The body provides LocalDefaults.standard for ThemeLocals.local and renders
                // TextSectionContent, built from the theme colors and the three parameters, inside
                // that provider.
                ContentWrapper(
                    ThemeLocals.local.provides(LocalDefaults.standard),
                    ComposeSupport.rememberLambda(
                        1411130199,
                        TextSectionContent(palette, textFieldValue, onTextFieldValueChange, title),
                        impl
                    ),
                    impl,
                    56
                )
            } else {
                impl.skipToGroupEnd()
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ComposableAction(15.toByte(), changedFlags, title, textFieldValue, onTextFieldValueChange)
            }
        }

        @JvmStatic
        fun ToolbarSection(
            changedFlags: Int,
            composer: ComposeContext,
            modifier: UiModifier,
            onCategoryClick: (EditorCategory) -> Unit
        ) {
            // Draws a column with the panel background and insets, a divider, and a padded box
            // that holds EditorCategories; only onCategoryClick gets a change check here, by
            // instance.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-356934189)
            val applier = impl.applier
            val dirty = changedFlags or (if (impl.changedInstance(onCategoryClick)) 4 else 2)
            if (impl.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                val columnModifier = InsetModifiers.applyInsets(
                    UiResources.background(modifier, AppColors.panelBackground, Shapes.rectangle)
                )
                val columnPolicy = ColumnPolicies.measurePolicy(Arrangements.top, Alignments.centerHorizontally, impl, 48)
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, columnModifier)
                val constructor = NodeSetters.constructor
                if (applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                // Each startReusableNode is paired with an end(true) further down: the first
                // composition creates the node with constructor, later passes reuse it, and the
                // setters then push measure policy, local scope, key hash and modifier onto it in
                // that order.
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                val setMeasurePolicy = NodeSetters.setMeasurePolicy
                UiNodes.update(impl, columnPolicy, setMeasurePolicy)
                val setLocalMap = NodeSetters.setLocalMap
                UiNodes.update(impl, localScope, setLocalMap)
                val setKeyHash = NodeSetters.setKeyHash
                UiNodes.update(impl, keyHash, setKeyHash)
                val onKeyHashSet = NodeSetters.onKeyHashSet
                UiNodes.applyKeyHash(impl, onKeyHashSet)
                val setModifier = NodeSetters.setModifier
                UiNodes.update(impl, materialized, setModifier)
                UiWidgets.divider(null, 0.0f, AppColors.divider, impl, 0, 3)
                val empty = UiModifier.EMPTY
                val fillWidth = SizeModifiers.fillWidth
                empty.then(fillWidth)
                val boxModifier = LayoutHelpers.padding(fillWidth, 16.0f)
                val boxPolicy = BoxPolicies.measurePolicy(Alignments.topCenter, false)
                val boxKeyHash = impl.compoundKeyHash.hashCode()
                val boxLocalScope = impl.currentLocalScope()
                val boxMaterialized = RuntimeHelpers.materializeModifier(impl, boxModifier)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, boxPolicy, setMeasurePolicy)
                UiNodes.update(impl, boxLocalScope, setLocalMap)
                KeyHashes.setKeyHash(boxKeyHash, impl, setKeyHash, impl, onKeyHashSet)
                UiNodes.update(impl, boxMaterialized, setModifier)
                // (dirty and 0xe) carries the 2-or-4 bits computed for onCategoryClick into the
                // position EditorCategories tests for that same callback, and 0x30 fills the bits
                // it tests before calling changed(modifier), so that check is skipped there.
                EditorCategories((dirty and 0xe) or 0x30, impl, fillWidth, onCategoryClick)
                // The two end(true) calls close the box and then the column, the reverse of the
                // order they were opened in.
                impl.end(true)
                impl.end(true)
            } else {
                impl.skipToGroupEnd()
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RestartAction(onCategoryClick, modifier, changedFlags, 9.toByte())
            }
        }

        @JvmStatic
        fun BackgroundPicker(
            swatches: List<BackgroundColor>,
            selected: BackgroundColor,
            onClose: () -> Unit,
            onSelect: (BackgroundColor) -> Unit,
            modifier: UiModifier?,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Lays the swatches out in two rows under a header with a close action; a swatch is
            // marked when it equals selected, and its click action is a SwatchSelectAction built
            // from onSelect and that swatch.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-1848218103)
            val applier = impl.applier
            // A parameter gets its own change check only when the caller left its bits at zero;
            // for swatches, caller bit 8 picks changedInstance over changed.
            var dirty = if ((changedFlags and 6) == 0) {
                (if (if ((changedFlags and 8) == 0) impl.changed(swatches) else impl.changedInstance(swatches)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x30) == 0) {
                dirty = dirty or (if (impl.changedInt(selected.ordinal)) 32 else 16)
            }
            if ((changedFlags and 0x180) == 0) {
                dirty = dirty or (if (impl.changedInstance(onClose)) 256 else 128)
            }
            // 0x6000 fills the modifier bits without a check, and since 0x2000 is part of the 9362
            // pattern tested below, modifier alone cannot make that test true.
            val allDirty = (if ((changedFlags and 0xc00) == 0) dirty or (if (impl.changedInstance(onSelect)) 2048 else 1024) else dirty) or 0x6000
            val resultModifier: UiModifier?
            if (impl.shouldExecute(allDirty and 1, (allDirty and 0x2493) != 9362)) {
                val empty = UiModifier.EMPTY
                val emptyMarker = ComposerMarkers.EMPTY
                // Both halves are remembered the first time these slots are filled and reused
                // afterwards, even if a later swatches list differs. The split point is size / 2,
                // so 7 swatches give 3 in the first row, indices 0 to 2, and 4 in the second,
                // indices 3 to 6.
                var firstHalf = impl.rememberedValue()
                if (firstHalf === emptyMarker) {
                    firstHalf = swatches.subList(0, swatches.size / 2)
                    impl.updateRememberedValue(firstHalf)
                }
                val firstRow = firstHalf as List<BackgroundColor>
                var secondHalf = impl.rememberedValue()
                if (secondHalf === emptyMarker) {
                    secondHalf = swatches.subList(swatches.size / 2, swatches.size)
                    impl.updateRememberedValue(secondHalf)
                }
                val secondRow = secondHalf as List<BackgroundColor>
                val spacing = Arrangements.spacedBy(16.0f)
                val start = Alignments.start
                val columnPolicy = ColumnPolicies.measurePolicy(spacing, start, impl, 6)
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, empty)
                val constructor = NodeSetters.constructor
                if (applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                val setMeasurePolicy = NodeSetters.setMeasurePolicy
                UiNodes.update(impl, columnPolicy, setMeasurePolicy)
                val setLocalMap = NodeSetters.setLocalMap
                UiNodes.update(impl, localScope, setLocalMap)
                val setKeyHash = NodeSetters.setKeyHash
                UiNodes.update(impl, keyHash, setKeyHash)
                val onKeyHashSet = NodeSetters.onKeyHashSet
                UiNodes.applyKeyHash(impl, onKeyHashSet)
                val setModifier = NodeSetters.setModifier
                UiNodes.update(impl, materialized, setModifier)
                val fillWidth = SizeModifiers.fillWidth
                empty.then(fillWidth)
                // ((allDirty shr 6) and 0xe) moves onClose's 128-or-256 bits down to the 2-or-4
                // position SectionHeader tests for its own onClose, and 0x180 fills its modifier
                // bits so that check is skipped; title is left to SectionHeader's changed check.
                SectionHeader(
                    onClose,
                    UiSupport.string(impl, R.string.editor_choose_background),
                    fillWidth,
                    impl,
                    ((allDirty shr 6) and 0xe) or 0x180
                )
                val innerPolicy = ColumnPolicies.measurePolicy(Arrangements.spacedBy(8.0f), start, impl, 6)
                val innerKeyHash = impl.compoundKeyHash.hashCode()
                val innerLocalScope = impl.currentLocalScope()
                val innerMaterialized = RuntimeHelpers.materializeModifier(impl, fillWidth)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, innerPolicy, setMeasurePolicy)
                UiNodes.update(impl, innerLocalScope, setLocalMap)
                KeyHashes.setKeyHash(innerKeyHash, impl, setKeyHash, impl, onKeyHashSet)
                UiNodes.update(impl, innerMaterialized, setModifier)
                val rowPolicy = RowPolicies.measurePolicy(Arrangements.spaceBetween, Alignments.centerVertically, impl, 54)
                val rowKeyHash = impl.compoundKeyHash.hashCode()
                val rowLocalScope = impl.currentLocalScope()
                val rowMaterialized = RuntimeHelpers.materializeModifier(impl, fillWidth)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, rowPolicy, setMeasurePolicy)
                UiNodes.update(impl, rowLocalScope, setLocalMap)
                KeyHashes.setKeyHash(rowKeyHash, impl, setKeyHash, impl, onKeyHashSet)
                UiNodes.update(impl, rowMaterialized, setModifier)
                // The swatch loop runs inside a replace group that end(false) closes right after
                // it, before end(true) closes the row node.
                impl.startReplaceGroup(-1286786149)
                for (swatch in firstRow) {
                    val color = swatch.color.value
                    val transparent = swatch == BackgroundColor.TRANSPARENT
                    val isSelected = swatch == selected
                    // A swatch's click action is rebuilt when onSelect's bits under 0x1c00 equal
                    // 2048 or the swatch's ordinal differs from the value stored at this slot;
                    // otherwise the remembered action is reused, so ColorSwatch receives the same
                    // instance.
                    val invalid = ((allDirty and 0x1c00) == 2048) or impl.changedInt(swatch.ordinal)
                    var onClick = impl.rememberedValue()
                    if (invalid || onClick === ComposerMarkers.EMPTY) {
                        onClick = SwatchSelectAction(onSelect, swatch, 0.toByte())
                        impl.updateRememberedValue(onClick)
                    }
                    ColorSwatch(onClick as Function0<Unit>, isSelected, null, color, transparent, 0.0f, 0.0f, impl, 0, 100)
                }
                impl.end(false)
                impl.end(true)
                val secondEmpty = UiModifier.EMPTY
                val secondFillWidth = SizeModifiers.fillWidth
                secondEmpty.then(secondFillWidth)
                val secondRowPolicy = RowPolicies.measurePolicy(Arrangements.spaceBetween, Alignments.centerVertically, impl, 54)
                val secondKeyHash = impl.compoundKeyHash.hashCode()
                val secondLocalScope = impl.currentLocalScope()
                val secondMaterialized = RuntimeHelpers.materializeModifier(impl, secondFillWidth)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(NodeSetters.constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, secondRowPolicy, NodeSetters.setMeasurePolicy)
                UiNodes.update(impl, secondLocalScope, NodeSetters.setLocalMap)
                UiNodes.update(impl, secondKeyHash, NodeSetters.setKeyHash)
                UiNodes.applyKeyHash(impl, NodeSetters.onKeyHashSet)
                UiNodes.update(impl, secondMaterialized, NodeSetters.setModifier)
                impl.startReplaceGroup(-1946751996)
                for (swatch in secondRow) {
                    val color = swatch.color.value
                    val transparent = swatch == BackgroundColor.TRANSPARENT
                    val isSelected = swatch == selected
                    val invalid = ((allDirty and 0x1c00) == 2048) or impl.changedInt(swatch.ordinal)
                    var onClick = impl.rememberedValue()
                    if (invalid || onClick === ComposerMarkers.EMPTY) {
                        onClick = SwatchSelectAction(onSelect, swatch, 1.toByte())
                        impl.updateRememberedValue(onClick)
                    }
                    ColorSwatch(onClick as Function0<Unit>, isSelected, null, color, transparent, 0.0f, 0.0f, impl, 0, 100)
                }
                // The closing run ends the second loop's replace group, then the second row, the
                // inner column and the outer column; with the first row closed earlier, the four
                // reusable nodes started here get four end(true) calls.
                impl.end(false)
                impl.end(true)
                impl.end(true)
                impl.end(true)
                resultModifier = empty
            } else {
                impl.skipToGroupEnd()
                // resultModifier is EMPTY when the body ran and the passed modifier when it was
                // skipped; the restart block receives whichever applies.
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = PickerRestartBlock(swatches, selected, onClose, onSelect, resultModifier, changedFlags, 2.toByte())
            }
        }

        @JvmStatic
        fun ColorSwatch(
            onClick: () -> Unit,
            selected: Boolean,
            modifier: UiModifier?,
            color: Long,
            transparent: Boolean,
            width: Float,
            radius: Float,
            composer: ComposeContext,
            changedFlags: Int,
            defaultFlags: Int
        ) {
            // Draws one rounded swatch box with a border, filled with color and clickable through
            // onClick, adding an image overlay when transparent and a selection icon when
            // selected.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-370564062)
            var swatchSize = width
            var cornerRadius = radius
            var dirty = (if (impl.changedInstance(onClick)) 4 else 2) or changedFlags or
                (if (impl.changedBoolean(selected)) 32 else 16) or 0x180 or
                (if (impl.changedLong(color)) 2048 else 1024)
            if ((changedFlags and 0x6000) == 0) {
                dirty = dirty or (if (impl.changedBoolean(transparent)) 16384 else 8192)
            }
            // When defaultFlags has bit 0x20, width is replaced by 48 inside the body, and bit
            // 0x40 replaces radius by 14 there; the matching dirty bits are filled so the float
            // change checks are skipped for defaulted values.
            val sizeDefaulted = defaultFlags and 0x20
            if (sizeDefaulted != 0) {
                dirty = dirty or 0x30000
            } else if ((0x30000 and changedFlags) == 0) {
                dirty = dirty or (if (impl.changedFloat(swatchSize)) 131072 else 65536)
            }
            val radiusDefaulted = defaultFlags and 0x40
            if (radiusDefaulted != 0) {
                dirty = dirty or 0x180000
            } else if ((0x180000 and changedFlags) == 0) {
                dirty = dirty or (if (impl.changedFloat(cornerRadius)) 1048576 else 524288)
            }
            val resultModifier: UiModifier?
            if (impl.shouldExecute(dirty and 1, (0x92493 and dirty) != 599186)) {
                val empty = UiModifier.EMPTY
                if (sizeDefaulted != 0) {
                    swatchSize = 48.0f
                }
                if (radiusDefaulted != 0) {
                    cornerRadius = 14.0f
                }
                // The border takes AppColors.accent when selected and AppColors.outline otherwise;
                // the same corner radius shapes both the clip and the border.
                val borderColor = if (selected) AppColors.accent else AppColors.outline
                val clipped = UiSupport.clip(ModifierExtras.withLayer(empty, 3), Corners.rounded(cornerRadius))
                // The click action is rebuilt only when onClick's bits read 4, which
                // changedInstance set above, or when nothing is remembered yet.
                val clickChanged = (dirty and 0xe) == 4
                var clickAction = impl.rememberedValue()
                if (clickChanged || clickAction === ComposerMarkers.EMPTY) {
                    clickAction = ClickAction(onClick, 15.toByte())
                    impl.updateRememberedValue(clickAction)
                }
                // The modifier chain is built inside out: layer, clip, clickable, size, border,
                // then background as the outermost step.
                val sized = SizeModifiers.size(
                    Clickables.clickable(clipped, false, null, clickAction as Function0<Unit>, 15),
                    swatchSize
                )
                val boxModifier = UiResources.background(
                    ComposeSupport.border(sized, 2.0f, borderColor, Corners.rounded(cornerRadius)),
                    color,
                    Shapes.rectangle
                )
                val boxPolicy = BoxPolicies.measurePolicy(Alignments.center, false)
                resultModifier = empty
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, boxModifier)
                val constructor = NodeSetters.constructor
                if (impl.applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, boxPolicy, NodeSetters.setMeasurePolicy)
                UiNodes.update(impl, localScope, NodeSetters.setLocalMap)
                UiNodes.update(impl, keyHash, NodeSetters.setKeyHash)
                UiNodes.applyKeyHash(impl, NodeSetters.onKeyHashSet)
                UiNodes.update(impl, materialized, NodeSetters.setModifier)
                // Both branches of each test open a replace group with its own key, even the empty
                // one, so the group sequence stays balanced when transparent or selected flips.
                if (transparent) {
                    impl.startReplaceGroup(2038365834)
                    UiNodes.image(
                        UiResources.painter(R.drawable.ic_editor_container, 0, impl),
                        null,
                        SizeModifiers.fillSize,
                        null,
                        null,
                        0.0f,
                        impl,
                        UiPainter.`$stable` or 0x1b0,
                        120
                    )
                    impl.end(false)
                } else {
                    impl.startReplaceGroup(2038556422)
                    impl.end(false)
                }
                if (selected) {
                    impl.startReplaceGroup(2038587391)
                    val painter = UiResources.painter(R.drawable.ic_selected, 0, impl)
                    IconComposables.icon(painter, null, null, UiColor.defaultTint, impl, UiPainter.`$stable` or 0xc30, 4)
                    impl.end(false)
                } else {
                    impl.startReplaceGroup(2038778630)
                    impl.end(false)
                }
                impl.end(true)
            } else {
                impl.skipToGroupEnd()
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                // On the executed path swatchSize and cornerRadius already hold any defaults
                // applied above, and defaultFlags is passed on as well.
                scope.updateBlock = SwatchRestartBlock(
                    onClick, selected, resultModifier, color, transparent, swatchSize, cornerRadius, changedFlags, defaultFlags
                )
            }
        }

        @JvmStatic
        fun SectionHeader(
            onClose: () -> Unit,
            title: String,
            modifier: UiModifier,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Row with the title on one side and a 32-size close icon on the other, spaced apart;
            // a click on the icon runs a ClickAction built from onClose.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(244933636)
            // Bits the caller already set are kept; only parameters whose bits are zero in
            // changedFlags get a changed or changedInstance check here.
            var dirty = if ((changedFlags and 6) == 0) {
                (if (impl.changedInstance(onClose)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x30) == 0) {
                dirty = dirty or (if (impl.changed(title)) 32 else 16)
            }
            if ((changedFlags and 0x180) == 0) {
                dirty = dirty or (if (impl.changed(modifier)) 256 else 128)
            }
            if (impl.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                val rowPolicy = RowPolicies.measurePolicy(Arrangements.spaceBetween, Alignments.centerVertically, impl, 54)
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, modifier)
                val constructor = NodeSetters.constructor
                if (impl.applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, rowPolicy, NodeSetters.setMeasurePolicy)
                UiNodes.update(impl, localScope, NodeSetters.setLocalMap)
                UiNodes.update(impl, keyHash, NodeSetters.setKeyHash)
                UiNodes.applyKeyHash(impl, NodeSetters.onKeyHashSet)
                UiNodes.update(impl, materialized, NodeSetters.setModifier)
                // (dirty shr 3) and 0xe moves title's 16-or-32 bits down to the first-parameter
                // position the text call tests.
                TextComposables.text(
                    title, null, AppColors.headerText, null, ThemeAccess.typography(impl).titleStyle, 0, 0, 0, impl,
                    (dirty shr 3) and 0xe, 490
                )
                val empty = UiModifier.EMPTY
                // The remembered ClickAction is replaced only when onClose's bits read 4 or
                // nothing is stored yet, so an unchanged onClose keeps the same click lambda.
                val closeChanged = (dirty and 0xe) == 4
                var closeAction = impl.rememberedValue()
                if (closeChanged || closeAction === ComposerMarkers.EMPTY) {
                    closeAction = ClickAction(onClose, 14.toByte())
                    impl.updateRememberedValue(closeAction)
                }
                val clickable = Clickables.clickable(empty, false, null, closeAction as Function0<Unit>, 15)
                val iconModifier = SizeModifiers.size(clickable, 32.0f)
                IconComposables.icon(
                    UiResources.painter(R.drawable.ic_close, 0, impl),
                    null,
                    iconModifier,
                    AppColors.closeIconTint,
                    impl,
                    UiPainter.`$stable` or 0x30,
                    0
                )
                impl.end(true)
            } else {
                impl.skipToGroupEnd()
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = HeaderRestartBlock(5.toByte(), changedFlags, onClose, title, modifier)
            }
        }

        @JvmStatic
        fun IconOptionRow(
            title: String,
            onClick: () -> Unit,
            icon: Int,
            options: List<UiColor>,
            modifier: UiModifier?,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Column of a gradient icon button with a label under it; title, onClick, icon and
            // options each get a change check, and modifier's bits are filled with 0x6000
            // unchecked.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-702381879)
            val dirty = changedFlags or (if (impl.changed(title)) 4 else 2) or
                (if (impl.changedInstance(onClick)) 32 else 16) or
                (if (impl.changedInt(icon)) 256 else 128) or
                (if (impl.changed(options)) 2048 else 1024) or 0x6000
            val resultModifier: UiModifier?
            if (impl.shouldExecute(dirty and 1, (dirty and 0x2493) != 9362)) {
                val empty = UiModifier.EMPTY
                val columnPolicy = ColumnPolicies.measurePolicy(
                    Arrangements.spacedBy(8.0f), Alignments.centerHorizontally, impl, 54
                )
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, empty)
                val constructor = NodeSetters.constructor
                if (impl.applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, columnPolicy, NodeSetters.setMeasurePolicy)
                UiNodes.update(impl, localScope, NodeSetters.setLocalMap)
                UiNodes.update(impl, keyHash, NodeSetters.setKeyHash)
                UiNodes.applyKeyHash(impl, NodeSetters.onKeyHashSet)
                UiNodes.update(impl, materialized, NodeSetters.setModifier)
                val buttonModifier = ModifierExtras.withLayer(empty, 3)
                // The button's flags are assembled from this function's bits: icon's 0x380 bits
                // shifted right by 3 land at 0x70, onClick's 0x70 bits shifted left by 6 land at
                // 0x1c00, and options' 0x1c00 bits shifted left by 6 land at 0x70000; the text
                // call gets title's bits through dirty and 0xe.
                val shifted = dirty shl 6
                GradientButtons.gradientIconButton(
                    buttonModifier, icon, onClick, 0L, 0L, false, 28.0f, null, AppColors.panelBackground, 0L, 18.0f,
                    options, 0.0f, null, impl,
                    ((dirty shr 3) and 0x70) or 0x6000000 or (shifted and 0x1c00),
                    (0x70000 and shifted) or 0x6000,
                    210676
                )
                TextComposables.text(
                    title, null, AppColors.labelText, null, TypographyStyles.labelStyle(ThemeAccess.typography(impl)),
                    0, 0, 0, impl, dirty and 0xe, 490
                )
                impl.end(true)
                resultModifier = empty
            } else {
                impl.skipToGroupEnd()
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RowRestartBlock(title, onClick, icon, options, resultModifier, changedFlags)
            }
        }

        @JvmStatic
        fun RatioSection(
            onRatioSelect: (AspectRatio) -> Unit,
            onClose: () -> Unit,
            selected: AspectRatio,
            modifier: UiModifier?,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Column with a header and a centered row of five RatioOption entries; each option's
            // click action is an OptionSelectAction built from onRatioSelect, and the option equal
            // to selected is highlighted.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(786903043)
            val applier = impl.applier
            var dirty = if ((changedFlags and 6) == 0) {
                (if (impl.changedInstance(onRatioSelect)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x30) == 0) {
                dirty = dirty or (if (impl.changedInstance(onClose)) 32 else 16)
            }
            // 0xc00 fills the modifier bits unchecked; with mask 0x493 and pattern 1170, the body
            // may be skipped only when onRatioSelect, onClose and selected all carry the unchanged
            // bit and the lowest bit is clear.
            val allDirty = (if ((changedFlags and 0x180) == 0) dirty or (if (impl.changedInt(selected.ordinal)) 256 else 128) else dirty) or 0xc00
            val resultModifier: UiModifier?
            if (impl.shouldExecute(allDirty and 1, (allDirty and 0x493) != 1170)) {
                val empty = UiModifier.EMPTY
                val columnPolicy = ColumnPolicies.measurePolicy(Arrangements.spacedBy(16.0f), Alignments.start, impl, 6)
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, empty)
                val constructor = NodeSetters.constructor
                if (applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                val setMeasurePolicy = NodeSetters.setMeasurePolicy
                UiNodes.update(impl, columnPolicy, setMeasurePolicy)
                val setLocalMap = NodeSetters.setLocalMap
                UiNodes.update(impl, localScope, setLocalMap)
                val setKeyHash = NodeSetters.setKeyHash
                UiNodes.update(impl, keyHash, setKeyHash)
                val onKeyHashSet = NodeSetters.onKeyHashSet
                UiNodes.applyKeyHash(impl, onKeyHashSet)
                val setModifier = NodeSetters.setModifier
                UiNodes.update(impl, materialized, setModifier)
                val fillWidth = SizeModifiers.fillWidth
                // (allDirty shr 3) and 0xe moves onClose's 16-or-32 bits to the 2-or-4 position
                // SectionHeader tests for its onClose, and 0x180 fills its modifier bits.
                SectionHeader(
                    onClose,
                    UiSupport.string(impl, R.string.editor_choose_ratio),
                    fillWidth,
                    impl,
                    ((allDirty shr 3) and 0xe) or 0x180
                )
                // The option row is centered horizontally in the column through the column scope's
                // align.
                val rowModifier = ColumnScopeRef.INSTANCE.align(empty, Alignments.centerHorizontally)
                val rowPolicy = RowPolicies.measurePolicy(Arrangements.spacedBy(16.0f), Alignments.centerVertically, impl, 54)
                val rowKeyHash = impl.compoundKeyHash.hashCode()
                val rowLocalScope = impl.currentLocalScope()
                val rowMaterialized = RuntimeHelpers.materializeModifier(impl, rowModifier)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, rowPolicy, setMeasurePolicy)
                UiNodes.update(impl, rowLocalScope, setLocalMap)
                KeyHashes.setKeyHash(rowKeyHash, impl, setKeyHash, impl, onKeyHashSet)
                UiNodes.update(impl, rowMaterialized, setModifier)
                // selectBits is 4 only when onRatioSelect was reported as a new instance; then all
                // five remembered actions are rebuilt so none keeps the old callback.
                val selectBits = allDirty and 0xe

                val oneToOneTitle = UiSupport.string(impl, R.string.editor_ratio_one_to_one)
                val oneToOneSelected = selected == AspectRatio.ONE_TO_ONE
                var oneToOneAction = impl.rememberedValue()
                if (selectBits == 4 || oneToOneAction === ComposerMarkers.EMPTY) {
                    oneToOneAction = OptionSelectAction(onRatioSelect, 0.toByte())
                    impl.updateRememberedValue(oneToOneAction)
                }
                // changedFlags 0 leaves every change check to RatioOption itself.
                RatioOption(oneToOneTitle, R.drawable.ic_ratio_one_to_one, oneToOneSelected, oneToOneAction as Function0<Unit>, null, impl, 0)

                val fourToThreeTitle = UiSupport.string(impl, R.string.editor_ratio_four_to_three)
                val fourToThreeSelected = selected == AspectRatio.FOUR_TO_THREE
                var fourToThreeAction = impl.rememberedValue()
                if (selectBits == 4 || fourToThreeAction === ComposerMarkers.EMPTY) {
                    fourToThreeAction = OptionSelectAction(onRatioSelect, 1.toByte())
                    impl.updateRememberedValue(fourToThreeAction)
                }
                RatioOption(fourToThreeTitle, R.drawable.ic_ratio_four_to_three, fourToThreeSelected, fourToThreeAction as Function0<Unit>, null, impl, 0)

                val threeToFourTitle = UiSupport.string(impl, R.string.editor_ratio_three_to_four)
                val threeToFourSelected = selected == AspectRatio.THREE_TO_FOUR
                var threeToFourAction = impl.rememberedValue()
                if (selectBits == 4 || threeToFourAction === ComposerMarkers.EMPTY) {
                    threeToFourAction = OptionSelectAction(onRatioSelect, 2.toByte())
                    impl.updateRememberedValue(threeToFourAction)
                }
                RatioOption(threeToFourTitle, R.drawable.ic_ratio_three_to_four, threeToFourSelected, threeToFourAction as Function0<Unit>, null, impl, 0)

                val sixteenToNineTitle = UiSupport.string(impl, R.string.editor_ratio_sixteen_to_nine)
                val sixteenToNineSelected = selected == AspectRatio.SIXTEEN_TO_NINE
                var sixteenToNineAction = impl.rememberedValue()
                if (selectBits == 4 || sixteenToNineAction === ComposerMarkers.EMPTY) {
                    sixteenToNineAction = OptionSelectAction(onRatioSelect, 3.toByte())
                    impl.updateRememberedValue(sixteenToNineAction)
                }
                RatioOption(sixteenToNineTitle, R.drawable.ic_ratio_sixteen_to_nine, sixteenToNineSelected, sixteenToNineAction as Function0<Unit>, null, impl, 0)

                val nineToSixteenTitle = UiSupport.string(impl, R.string.editor_ratio_nine_to_sixteen)
                val nineToSixteenSelected = selected == AspectRatio.NINE_TO_SIXTEEN
                var nineToSixteenAction = impl.rememberedValue()
                if (selectBits == 4 || nineToSixteenAction === ComposerMarkers.EMPTY) {
                    nineToSixteenAction = OptionSelectAction(onRatioSelect, 4.toByte())
                    impl.updateRememberedValue(nineToSixteenAction)
                }
                RatioOption(nineToSixteenTitle, R.drawable.ic_ratio_nine_to_sixteen, nineToSixteenSelected, nineToSixteenAction as Function0<Unit>, null, impl, 0)

                impl.end(true)
                impl.end(true)
                resultModifier = empty
            } else {
                impl.skipToGroupEnd()
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RowRestartBlock(onRatioSelect, onClose, selected, resultModifier, changedFlags)
            }
        }

        @JvmStatic
        fun RatioOption(
            title: String,
            icon: Int,
            isSelected: Boolean,
            onClick: () -> Unit,
            modifier: UiModifier?,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // One ratio choice: a 48-size gradient icon button outlined by a 2-width stroke, with
            // its title below; the accent tint marks the selected option and the outline tint the
            // others.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(2039082744)
            val dirty = changedFlags or (if (impl.changed(title)) 4 else 2) or
                (if (impl.changedInt(icon)) 32 else 16) or
                (if (impl.changedBoolean(isSelected)) 256 else 128) or
                (if (impl.changedInstance(onClick)) 2048 else 1024) or 0x6000
            val resultModifier: UiModifier?
            if (impl.shouldExecute(dirty and 1, (dirty and 0x2493) != 9362)) {
                val empty = UiModifier.EMPTY
                val tint = if (isSelected) AppColors.accent else AppColors.outline
                val columnPolicy = ColumnPolicies.measurePolicy(
                    Arrangements.spacedBy(8.0f), Alignments.centerHorizontally, impl, 54
                )
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, empty)
                val constructor = NodeSetters.constructor
                if (impl.applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, columnPolicy, NodeSetters.setMeasurePolicy)
                UiNodes.update(impl, localScope, NodeSetters.setLocalMap)
                UiNodes.update(impl, keyHash, NodeSetters.setKeyHash)
                UiNodes.applyKeyHash(impl, NodeSetters.onKeyHashSet)
                UiNodes.update(impl, materialized, NodeSetters.setModifier)
                val buttonModifier = SizeModifiers.size(empty, 48.0f)
                val stroke = UiWidgets.borderStroke(tint, 2.0f)
                // Only icon's bits under 0x70 and onClick's bits under 0x1c00 are forwarded to the
                // button, unshifted; title's bits go to the text call instead.
                GradientButtons.gradientIconButton(
                    buttonModifier, icon, onClick, 0L, 0L, false, 32.0f, null, tint, 0L, 0.0f, null, 14.0f,
                    stroke, impl,
                    (dirty and 0x70) or 0x6000000 or (dirty and 0x1c00),
                    1572864,
                    63220
                )
                TextComposables.text(
                    title, null, AppColors.labelText, null, TypographyStyles.labelStyle(ThemeAccess.typography(impl)),
                    0, 0, 0, impl, dirty and 0xe, 490
                )
                impl.end(true)
                resultModifier = empty
            } else {
                impl.skipToGroupEnd()
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RatioOptionRestartBlock(title, icon, isSelected, onClick, resultModifier, changedFlags)
            }
        }

        @JvmStatic
        fun EditorCategories(
            changedFlags: Int,
            composer: ComposeContext,
            modifier: UiModifier,
            onCategoryClick: (EditorCategory) -> Unit
        ) {
            // Row of three IconOptionRow entries spaced around, each with a title, an icon and a
            // two-color list; their click actions are OptionSelectAction instances built from
            // onCategoryClick.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-1824318848)
            var dirty = if ((changedFlags and 6) == 0) {
                (if (impl.changedInstance(onCategoryClick)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x30) == 0) {
                dirty = dirty or (if (impl.changed(modifier)) 32 else 16)
            }
            if (impl.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                val rowPolicy = RowPolicies.measurePolicy(Arrangements.spaceAround, Alignments.centerVertically, impl, 54)
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, modifier)
                val constructor = NodeSetters.constructor
                if (impl.applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, rowPolicy, NodeSetters.setMeasurePolicy)
                UiNodes.update(impl, localScope, NodeSetters.setLocalMap)
                UiNodes.update(impl, keyHash, NodeSetters.setKeyHash)
                UiNodes.applyKeyHash(impl, NodeSetters.onKeyHashSet)
                UiNodes.update(impl, materialized, NodeSetters.setModifier)
                // categoryBits reads 4 only when onCategoryClick was reported as a new instance;
                // then the three remembered actions are rebuilt, otherwise each keeps its stored
                // instance.
                val categoryBits = dirty and 0xe

                val ratioTitle = UiSupport.string(impl, R.string.editor_ratio)
                val ratioColors = ListHelpers.listOfItems(UiColor(AppColors.ratioStart), UiColor(AppColors.ratioEnd))
                var ratioAction = impl.rememberedValue()
                if (categoryBits == 4 || ratioAction === ComposerMarkers.EMPTY) {
                    ratioAction = OptionSelectAction(onCategoryClick, 5.toByte())
                    impl.updateRememberedValue(ratioAction)
                }
                IconOptionRow(ratioTitle, ratioAction as Function0<Unit>, R.drawable.ic_ratio, ratioColors, null, impl, 0)

                val backgroundTitle = UiSupport.string(impl, R.string.editor_background)
                val backgroundColors = ListHelpers.listOfItems(UiColor(AppColors.accent), UiColor(AppColors.accentSecondary))
                var backgroundAction = impl.rememberedValue()
                if (categoryBits == 4 || backgroundAction === ComposerMarkers.EMPTY) {
                    backgroundAction = OptionSelectAction(onCategoryClick, 6.toByte())
                    impl.updateRememberedValue(backgroundAction)
                }
                IconOptionRow(backgroundTitle, backgroundAction as Function0<Unit>, R.drawable.ic_palette, backgroundColors, null, impl, 0)

                val textTitle = UiSupport.string(impl, R.string.editor_text)
                val textColors = ListHelpers.listOfItems(UiColor(AppColors.textStart), UiColor(AppColors.textEnd))
                var textAction = impl.rememberedValue()
                if (categoryBits == 4 || textAction === ComposerMarkers.EMPTY) {
                    textAction = OptionSelectAction(onCategoryClick, 7.toByte())
                    impl.updateRememberedValue(textAction)
                }
                IconOptionRow(textTitle, textAction as Function0<Unit>, R.drawable.ic_text, textColors, null, impl, 0)

                impl.end(true)
            } else {
                impl.skipToGroupEnd()
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RestartBlock(onCategoryClick, modifier, changedFlags, 4.toByte())
            }
        }

        @JvmStatic
        fun EditorPanel(
            category: EditorCategory,
            background: BackgroundColor,
            ratio: AspectRatio,
            swatches: List<BackgroundColor>,
            onClose: () -> Unit,
            onRatioSelect: (AspectRatio) -> Unit,
            onBackgroundSelect: (BackgroundColor) -> Unit,
            modifier: UiModifier?,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Panel column with a divider and a padded box whose content depends on category:
            // RATIO shows RatioSection, BACKGROUND shows BackgroundPicker, and TEXT and NONE add
            // nothing.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(1597930999)
            val applier = impl.applier
            val dirty = changedFlags or (if (impl.changedInt(category.ordinal)) 4 else 2) or
                (if (impl.changedInt(background.ordinal)) 32 else 16) or
                (if (impl.changedInt(ratio.ordinal)) 256 else 128) or
                (if (impl.changed(swatches)) 2048 else 1024) or
                (if (impl.changedInstance(onClose)) 16384 else 8192) or
                (if (impl.changedInstance(onRatioSelect)) 131072 else 65536) or
                (if (impl.changedInstance(onBackgroundSelect)) 1048576 else 524288) or 0xc00000
            val resultModifier: UiModifier?
            if (impl.shouldExecute(dirty and 1, (0x492493 and dirty) != 4793490)) {
                val empty = UiModifier.EMPTY
                // The no-op action is remembered once, with no key, and passed to interceptClicks
                // on the panel modifier.
                var noOp = impl.rememberedValue()
                if (noOp === ComposerMarkers.EMPTY) {
                    noOp = NoOpAction(21.toByte())
                    impl.updateRememberedValue(noOp)
                }
                val intercepted = ModifierExtras.interceptClicks(empty, false, noOp as Function0<Unit>)
                val fillWidth = SizeModifiers.fillWidth
                val panelModifier = UiResources.background(intercepted.then(fillWidth), AppColors.panelBackground, Shapes.rectangle)
                val columnPolicy = ColumnPolicies.measurePolicy(Arrangements.top, Alignments.start, impl, 0)
                val keyHash = impl.compoundKeyHash.hashCode()
                val localScope = impl.currentLocalScope()
                val materialized = RuntimeHelpers.materializeModifier(impl, panelModifier)
                val constructor = NodeSetters.constructor
                if (applier == null) {
                    UiWidgets.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                val setMeasurePolicy = NodeSetters.setMeasurePolicy
                UiNodes.update(impl, columnPolicy, setMeasurePolicy)
                val setLocalMap = NodeSetters.setLocalMap
                UiNodes.update(impl, localScope, setLocalMap)
                val setKeyHash = NodeSetters.setKeyHash
                UiNodes.update(impl, keyHash, setKeyHash)
                val onKeyHashSet = NodeSetters.onKeyHashSet
                UiNodes.applyKeyHash(impl, onKeyHashSet)
                val setModifier = NodeSetters.setModifier
                UiNodes.update(impl, materialized, setModifier)
                UiWidgets.divider(null, 0.0f, AppColors.divider, impl, 0, 3)
                val boxModifier = LayoutHelpers.padding(fillWidth, 16.0f)
                val boxPolicy = BoxPolicies.measurePolicy(Alignments.topCenter, false)
                val boxKeyHash = impl.compoundKeyHash.hashCode()
                val boxLocalScope = impl.currentLocalScope()
                val boxMaterialized = RuntimeHelpers.materializeModifier(impl, boxModifier)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                UiNodes.update(impl, boxPolicy, setMeasurePolicy)
                UiNodes.update(impl, boxLocalScope, setLocalMap)
                KeyHashes.setKeyHash(boxKeyHash, impl, setKeyHash, impl, onKeyHashSet)
                UiNodes.update(impl, boxMaterialized, setModifier)
                // Each category branch opens and closes its own replace group, so switching
                // category swaps one group for another at this position.
                when (category) {
                    EditorCategory.RATIO -> {
                        impl.startReplaceGroup(932137539)
                        // Flags are remapped to RatioSection's layout: onRatioSelect's bits at
                        // 0x70000 shifted right by 15 become 0xe, onClose's bits at 0xe000 shifted
                        // right by 9 become 0x70, and ratio's bits under 0x380 stay in place.
                        RatioSection(
                            onRatioSelect, onClose, ratio, null, impl,
                            ((dirty shr 15) and 0xe) or ((dirty shr 9) and 0x70) or (dirty and 0x380)
                        )
                        impl.end(false)
                    }
                    EditorCategory.BACKGROUND -> {
                        impl.startReplaceGroup(932145441)
                        val shifted = dirty shr 9
                        // For BackgroundPicker, swatches' 0x1c00 bits shifted right by 9 become
                        // 0xe, background's 0x70 bits stay, onClose's 0xe000 bits shifted right by
                        // 6 become 0x380, and onBackgroundSelect's 0x380000 bits shifted right by
                        // 9 become 0x1c00.
                        BackgroundPicker(
                            swatches, background, onClose, onBackgroundSelect, null, impl,
                            (shifted and 0xe) or (dirty and 0x70) or ((dirty shr 6) and 0x380) or (shifted and 0x1c00)
                        )
                        impl.end(false)
                    }
                    EditorCategory.TEXT -> {
                        impl.startReplaceGroup(-1167971867)
                        impl.end(false)
                    }
                    EditorCategory.NONE -> {
                        impl.startReplaceGroup(-1167931195)
                        impl.end(false)
                    }
                    else -> {
                        impl.startReplaceGroup(932135834)
                        impl.end(false)
                        Failures.noWhenBranchMatched()
                        return
                    }
                }
                impl.end(true)
                impl.end(true)
                resultModifier = empty
            } else {
                impl.skipToGroupEnd()
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = PanelRestartBlock(
                    category, background, ratio, swatches, onClose, onRatioSelect, onBackgroundSelect, resultModifier, changedFlags
                )
            }
        }

        @JvmStatic
        fun DownloadButton(
            onDownloadClick: () -> Unit,
            onFileShareClick: () -> Unit,
            modifier: UiModifier?,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // Shows an action bar with the download icon wired to onDownloadClick and
            // onFileShareClick; 0x180 fills modifier's bits without a check.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-322105860)
            val dirty = changedFlags or (if (impl.changedInstance(onDownloadClick)) 4 else 2) or
                (if (impl.changedInstance(onFileShareClick)) 32 else 16) or 0x180
            val resultModifier: UiModifier?
            if (impl.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                val empty = UiModifier.EMPTY
                // (dirty shl 3) and 0x3f0 moves both callbacks' bits up three places:
                // onDownloadClick from 0xe to 0x70 and onFileShareClick from 0x70 to 0x380.
                LayoutHelpers.actionBar(
                    empty, null, 0L, null, R.drawable.ic_download, null, null, 0L, 0L, 0.0f, false,
                    onDownloadClick, onFileShareClick, impl, 6, (dirty shl 3) and 0x3f0, 2030
                )
                resultModifier = empty
            } else {
                impl.skipToGroupEnd()
                resultModifier = modifier
            }
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ComposableAction(7.toByte(), changedFlags, onDownloadClick, onFileShareClick, resultModifier)
            }
        }

        // Dialog holding two remembered text states.
        @JvmStatic
        fun EditableTextField(
            onDismiss: () -> Unit,
            onConfirm: (String, String) -> Unit,
            composer: ComposeContext,
            changedFlags: Int
        ) {
            // The confirm button lambda captures onConfirm with both text states, and the dialog's
            // text lambda captures the two states, so what is typed reaches onConfirm through
            // those shared states.
            val impl = composer as ComposeContextImpl
            impl.startRestartGroup(-1768023221)
            val dirty = (if (impl.changedInstance(onDismiss)) 4 else 2) or changedFlags or
                (if (impl.changedInstance(onConfirm)) 32 else 16)
            if (impl.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                val emptyMarker = ComposerMarkers.EMPTY
                // Both states are created only on the first pass and start as empty strings;
                // rememberedValue hands out slots in call order, so the reads must keep the order
                // of the writes.
                var firstValue = impl.rememberedValue()
                if (firstValue === emptyMarker) {
                    firstValue = RuntimeHelpers.mutableStateOf("")
                    impl.updateRememberedValue(firstValue)
                }
                val firstState = firstValue as TextState
                var secondValue = impl.rememberedValue()
                if (secondValue === emptyMarker) {
                    secondValue = RuntimeHelpers.mutableStateOf("")
                    impl.updateRememberedValue(secondValue)
                }
                val secondState = secondValue as TextState
                // The dismiss action is rebuilt only when onDismiss's bits read 4 or nothing is
                // remembered yet.
                val dismissChanged = (dirty and 0xe) == 4
                var dismissValue = impl.rememberedValue()
                if (dismissChanged || dismissValue === emptyMarker) {
                    dismissValue = DismissAction(onDismiss, 1.toByte())
                    impl.updateRememberedValue(dismissValue)
                }
                val onDismissRequest = dismissValue as Function0<Unit>
                val confirmButton = ComposeSupport.rememberLambda(
                    1541064595,
                    ComposableAction(onConfirm, firstState, secondState, 13.toByte()),
                    impl
                )
                Dialogs.alertDialog(
                    onDismissRequest,
                    confirmButton,
                    null,
                    DialogSlots.emptySlot,
                    ComposeSupport.rememberLambda(2073911384, RestartAction(firstState, secondState, 21.toByte()), impl),
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    null,
                    impl,
                    1769520
                )
            } else {
                impl.skipToGroupEnd()
            }
            // The restart block keeps onDismiss, onConfirm and changedFlags; the text states are
            // not passed, since they live in remembered slots.
            val scope = impl.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = RestartAction(onDismiss, onConfirm, changedFlags, 22.toByte())
            }
        }
    }
}
