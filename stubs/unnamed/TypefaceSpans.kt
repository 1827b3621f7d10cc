// Stand-in for Compose text's font attributes, typeface resolver and typeface span.
package unnamed

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class FontFamily(val name: String)

data class FontStyle(@JvmField val value: Int)

data class FontSynthesis(@JvmField val value: Int) {
    companion object {
        const val All = 0xffff
    }
}

class SpanStyle(
    @JvmField val fontFamily: FontFamily? = null,
    @JvmField val fontWeight: FontWeight? = null,
    @JvmField val fontStyle: FontStyle? = null,
    @JvmField val fontSynthesis: FontSynthesis? = null
)

// Resolves font attributes to an android.graphics.Typeface.
fun interface TypefaceResolver {
    fun invoke(family: FontFamily?, weight: FontWeight, style: FontStyle, synthesis: FontSynthesis): Any
}

// Draws and measures its text with typeface.
class CustomTypefaceSpan(val typeface: Typeface, tag: Byte) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        paint.typeface = typeface
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}
