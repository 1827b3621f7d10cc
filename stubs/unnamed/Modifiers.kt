// Stand-in for Compose UI modifiers, colours, shapes, painters, alignments, arrangements and measure policies.
package unnamed

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler

interface UiModifier {
    val elements: List<Any>
    fun then(other: UiModifier): UiModifier

    companion object {
        val EMPTY: UiModifier get() = Modifier
    }
}

// An immutable chain of elements; the empty chain joined with x is x.
open class Modifier(override val elements: List<Any>) : UiModifier {
    /**
     * Joining flattens both chains into one element list. Compose's then differs: it returns this
     * for the empty Modifier and otherwise wraps the pair in a CombinedModifier. Equality here is
     * therefore plain list equality, so (a then b) then c equals a then (b then c), which
     * Compose's nested CombinedModifier comparison does not give.
     */
    override fun then(other: UiModifier): Modifier = when {
        elements.isEmpty() -> other as Modifier
        other.elements.isEmpty() -> this
        else -> Modifier(elements + other.elements)
    }

    override fun equals(other: Any?) = other is Modifier && other.elements == elements
    override fun hashCode() = elements.hashCode()

    companion object : Modifier(emptyList())
}

internal fun UiModifier.plus(element: Any) = then(Modifier(listOf(element))) as Modifier

// Elements, mapped to real Compose modifiers by the host.
data class PaddingValues(val start: Float = 0f, val top: Float = 0f, val end: Float = 0f, val bottom: Float = 0f) {
    companion object {
        val Zero = PaddingValues()
    }
}
typealias Padding = PaddingValues
data class Background(val color: Any, val shape: UiShape?)
data class Size(val width: Float, val height: Float)
data class Fill(val width: Boolean, val height: Boolean)
data class Clickable(val enabled: Boolean, val onClick: () -> Unit, val ripple: Boolean = true)
data class Alpha(val alpha: Float)
data class Clip(val shape: UiShape)
data class Border(val width: Float, val color: Long, val shape: UiShape)
data class OffsetX(val dp: Float)
data class Align(val alignment: Any)
data class PointerInput(val key: Any?, val handler: PointerInputEventHandler)
class Custom(val apply: (androidx.compose.ui.Modifier) -> androidx.compose.ui.Modifier)

private val LAYER = Custom { it.graphicsLayer() }
private val INSETS = Custom { it.navigationBarsPadding() }

// ARGB colours (0xAARRGGBB); UNSPECIFIED leaves an icon untinted.
data class ColorValue(@JvmField val value: Long) {
    companion object {
        const val UNSPECIFIED = 0x10L
        const val defaultTint = UNSPECIFIED
    }
}
typealias UiColor = ColorValue

/**
 * Both forms hold plain 0xAARRGGBB in the low 32 bits, which RecordedContent passes to
 * Color(Long). A Compose Color's own value keeps sRGB ARGB in its upper 32 bits, so it is not a
 * valid ColorValue.
 */
internal fun argb(color: Any?) = (color as? ColorValue)?.value ?: color as Long

data class GradientBrush(val colors: List<Long>, val vertical: Boolean)

object Brushes {
    @JvmField val FACTORY = Factory()

    class Factory {
        companion object {
            @JvmStatic fun verticalGradient(factory: Factory, colors: List<*>) = GradientBrush(colors.map(::argb), true)
            @JvmStatic fun horizontalGradient(factory: Factory, colors: List<*>) = GradientBrush(colors.map(::argb), false)
        }
    }
}

// A pill is rounded by half its height.
data class UiShape(val radius: Float, val pill: Boolean = false)

object Shapes {
    val rectangle = UiShape(0f)
    @JvmField val indicatorShape = UiShape(0f, true)
}

object Corners {
    fun rounded(radius: Float) = UiShape(radius)
}

// An interface, so the Compose compiler adds no `$stable` of its own beside this one.
interface Painter {
    val resId: Int

    companion object {
        @JvmField val `$stable` = 0
    }
}
typealias UiPainter = Painter

data class ResourcePainter(override val resId: Int) : Painter

object Sizes {
    @JvmField val fillMaxSize = Modifier(listOf(Fill(true, true)))
    @JvmField val fillMaxWidth = Modifier(listOf(Fill(true, false)))
    @JvmField val fillMaxHeight = Modifier(listOf(Fill(false, true)))
    @JvmStatic fun height(modifier: Modifier, height: Float) = modifier.plus(Size(Float.NaN, height))
    @JvmStatic fun width(modifier: Modifier, width: Float) = modifier.plus(Size(width, Float.NaN))
}

object SizeModifiers {
    val fillWidth: UiModifier = Sizes.fillMaxWidth
    val fillSize: UiModifier = Sizes.fillMaxSize
    fun size(modifier: UiModifier, size: Float) = modifier.plus(Size(size, size))
}

// Defaulted paddings (mask bits) are passed as 0.
object Paddings {
    @JvmStatic fun padding(modifier: Modifier, padding: PaddingValues) = modifier.plus(padding)
    @JvmStatic fun paddingWithDefaults(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, mask: Int) =
        modifier.plus(PaddingValues(start, top, end, bottom))
    @JvmStatic fun paddingSymmetricWithDefaults(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int) =
        paddingSymmetric(modifier, horizontal, vertical)
    @JvmStatic fun paddingSymmetric(modifier: Modifier, horizontal: Float, vertical: Float) =
        modifier.plus(PaddingValues(horizontal, vertical, horizontal, vertical))
    @JvmStatic fun paddingAll(modifier: UiModifier, all: Float) = modifier.plus(PaddingValues(all, all, all, all))
}

object Graphics {
    @JvmStatic fun background(modifier: Modifier, brush: Any, shape: UiShape?, mask: Int) = modifier.plus(Background(brush, shape))
    /**
     * Only the id is recorded, and flags and composer are ignored. Compose's painterResource loads
     * the drawable when called and throws for an unknown id. Here a bad id fails only later, when
     * RecordedContent draws it with the real painterResource.
     */
    @JvmStatic fun painterResource(resId: Int, flags: Int, composer: ComposerImpl): Painter = ResourcePainter(resId)
}

object InsetModifiers {
    fun applyInsets(modifier: UiModifier) = modifier.plus(INSETS)
}

object ModifierExtras {
    fun withLayer(modifier: UiModifier, flags: Int) = modifier.plus(LAYER)
    fun interceptClicks(modifier: UiModifier, ripple: Boolean, onClick: () -> Unit) = modifier.plus(Clickable(true, onClick, ripple))
}

object UiResources {
    fun background(modifier: UiModifier, color: Long, shape: UiShape) = modifier.plus(Background(color, shape))
    fun painter(resId: Int, flags: Int, composer: ComposeContext): Painter = ResourcePainter(resId)
}

object UiSupport {
    fun clip(modifier: UiModifier, shape: UiShape) = modifier.plus(Clip(shape))
    fun string(composer: ComposeContext, resId: Int) = (composer as ComposeContextImpl).string(resId)
}

object StringResources {
    @JvmStatic fun stringResource(composer: ComposerImpl, resId: Int) = composer.string(resId)
}

object Clickables {
    @JvmStatic fun clickable(modifier: Modifier, enabled: Boolean, onClick: () -> Unit) = modifier.plus(Clickable(enabled, onClick))
    fun clickable(modifier: UiModifier, ripple: Boolean, source: Any?, onClick: () -> Unit, mask: Int) =
        modifier.plus(Clickable(true, onClick, ripple))
}

object PointerInputs {
    @JvmStatic fun pointerInput(modifier: Modifier, key: Any?, handler: PointerInputEventHandler) = modifier.plus(PointerInput(key, handler))
}

// Biases run from -1 (start/top) to 1 (end/bottom).
data class BiasAlignment(val horizontal: Float, val vertical: Float)
data class HorizontalAlignment(val bias: Float)
data class VerticalAlignment(val bias: Float)

object Alignments {
    @JvmField val topStart = BiasAlignment(-1f, -1f)
    @JvmField val topCenter = BiasAlignment(0f, -1f)
    @JvmField val topEnd = BiasAlignment(1f, -1f)
    @JvmField val center = BiasAlignment(0f, 0f)
    @JvmField val bottomCenter = BiasAlignment(0f, 1f)
    @JvmField val start = HorizontalAlignment(-1f)
    @JvmField val centerHorizontally = HorizontalAlignment(0f)
    @JvmField val top = VerticalAlignment(-1f)
    @JvmField val centerVertically = VerticalAlignment(0f)
    @JvmField val bottom = VerticalAlignment(1f)
}

// Kinds: 0 packed at the start (top), 1 spaced by space dp, 2 space between, 3 space around.
data class UiArrangement(val kind: Int, val space: Float = 0f)

object Arrangements {
    @JvmField val top = UiArrangement(0)
    @JvmStatic fun spacedBy(space: Float) = UiArrangement(1, space)
    val spaceBetween = UiArrangement(2)
    val spaceAround = UiArrangement(3)
}

sealed class MeasurePolicy
data class ColumnMeasurePolicy(val arrangement: UiArrangement, val alignment: HorizontalAlignment) : MeasurePolicy()
data class RowMeasurePolicy(val arrangement: UiArrangement, val alignment: VerticalAlignment) : MeasurePolicy()
data class BoxMeasurePolicy(val alignment: BiasAlignment, val propagateMinConstraints: Boolean) : MeasurePolicy()

object ColumnPolicies {
    fun measurePolicy(arrangement: UiArrangement, alignment: HorizontalAlignment, composer: ComposeContext, flags: Int) =
        ColumnMeasurePolicy(arrangement, alignment)
}

object Columns {
    @JvmStatic fun columnMeasurePolicy(arrangement: UiArrangement, alignment: HorizontalAlignment, composer: ComposerImpl, flags: Int) =
        ColumnMeasurePolicy(arrangement, alignment)
}

object RowPolicies {
    fun measurePolicy(arrangement: UiArrangement, alignment: VerticalAlignment, composer: ComposeContext, flags: Int): MeasurePolicy =
        RowMeasurePolicy(arrangement, alignment)
}

object BoxPolicies {
    fun measurePolicy(alignment: BiasAlignment, propagateMinConstraints: Boolean): MeasurePolicy = BoxMeasurePolicy(alignment, propagateMinConstraints)
}

object Boxes {
    @JvmStatic fun boxMeasurePolicy(alignment: BiasAlignment, propagateMinConstraints: Boolean) = BoxPolicies.measurePolicy(alignment, propagateMinConstraints)
    @JvmStatic fun box(modifier: Modifier, composer: ComposerImpl, flags: Int) = composer.emit(BoxLeaf(), modifier)
}

object BoxScopeInstance {
    fun align(modifier: Modifier, alignment: BiasAlignment) = modifier.plus(Align(alignment))
}

class ColumnScopeRef {
    fun align(modifier: UiModifier, alignment: HorizontalAlignment) = modifier.plus(Align(alignment))

    companion object {
        @JvmField val INSTANCE = ColumnScopeRef()
    }
}
