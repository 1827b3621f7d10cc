// Stand-in for Compose text-layout internals: paragraph entries, packed ranges, bidi directions.
package unnamed

import java.text.Bidi

class ParagraphEntry(
    val startIndex: Int, val endIndex: Int,
    val startLineIndex: Int = 0, val endLineIndex: Int = 0,
    val top: Float = 0f, val bottom: Float = 0f
)

// A range packs start in the high 32 bits and end in the low 32 bits.
object TextRanges {
    fun range(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)
    fun min(range: Long): Int = minOf((range shr 32).toInt(), range.toInt())
    fun max(range: Long): Int = maxOf((range shr 32).toInt(), range.toInt())
}

enum class ResolvedDirection { Ltr, Rtl }

// One paragraph of text laid out in lines that start at lineStarts (ascending, first 0).
class TextLayoutData(content: String, lineStarts: IntArray) {
    class Text(val content: String)
    class Input(val text: Text)
    class Lines(private val starts: IntArray) {
        fun lineForOffset(offset: Int): Int = starts.indexOfLast { it <= offset }
    }

    val layoutInput = Input(Text(content))
    val paragraphs = Lines(lineStarts)
    private val bidi = Bidi(content, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)

    fun bidiRunDirection(offset: Int) = if (bidi.getLevelAt(offset) % 2 == 1) ResolvedDirection.Rtl else ResolvedDirection.Ltr
    fun paragraphDirection(offset: Int) = if (bidi.baseIsLeftToRight()) ResolvedDirection.Ltr else ResolvedDirection.Rtl
}

// Renders an entry as its half-open character range, e.g. "[0, 5)".
class ParagraphFormatter(tag: Byte) : (ParagraphEntry) -> CharSequence {
    override fun invoke(entry: ParagraphEntry) = "[${entry.startIndex}, ${entry.endIndex})"
}

object JoinHelpers {
    // joinToString with a null separator meaning the default ", ".
    fun <T> joinWith(items: List<T>, separator: CharSequence?, transform: (T) -> CharSequence, mask: Int): String =
        items.joinToString(separator ?: ", ", transform = transform)
}
