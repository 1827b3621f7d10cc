// Stand-in for Compose Material's text, icon, divider, alert dialog, theme typography and text units.
package unnamed

data class FontWeight(@JvmField val weight: Int) {
    companion object {
        @JvmField val Normal = FontWeight(400)
        @JvmField val Bold = FontWeight(700)
    }
}

// fontSizeSp NaN means the theme's default size.
class TextStyle(@JvmField val fontSizeSp: Float, @JvmField val fontWeight: FontWeight?) {
    val bold get() = (fontWeight?.weight ?: 400) >= 600

    companion object {
        // Copy with the given weight and packed sp font size (7th argument); unspecified ones keep the style's.
        @JvmStatic
        fun copy(style: TextStyle, color: Long, p2: Long, fontWeight: FontWeight?, p4: Any?, p5: Long, fontSize: Long, p7: Any?, p8: Any?, mask: Int) =
            TextStyle(ComposeUnits.spValue(fontSize).takeUnless { it.isNaN() } ?: style.fontSizeSp, fontWeight ?: style.fontWeight)
    }
}

class TextAlignment(@JvmField val value: Byte) {
    companion object {
        const val center: Byte = 3
    }
}

// Material 3 sizes: titleStyle = titleLarge, label = labelMedium, title = headlineSmall, body = bodyMedium.
class Typography(@JvmField val bodyLarge: TextStyle, @JvmField val titleStyle: TextStyle, val label: TextStyle, val title: TextStyle, val body: TextStyle) {
    companion object {
        @JvmField val Default = Typography(
            TextStyle(16f, FontWeight.Normal), TextStyle(22f, FontWeight.Normal), TextStyle(12f, FontWeight(500)),
            TextStyle(24f, FontWeight.Normal), TextStyle(14f, FontWeight.Normal)
        )
    }
}

class Palette(@JvmField val surface: Long) {
    companion object {
        @JvmField val Default = Palette(0xFFE6E1E5L)
    }
}

object Themes {
    @JvmStatic fun typography(composer: ComposeContext) = Typography.Default
}

object ThemeAccess {
    fun typography(composer: ComposeContext) = Typography.Default
    fun colors(composer: ComposeContext) = Palette.Default
}

object TypographyStyles {
    @JvmStatic fun title(t: Typography) = t.title
    @JvmStatic fun body(t: Typography) = t.body
    fun labelStyle(t: Typography) = t.label
}

object ComposeUnits {
    // Packs like Compose's TextUnit: unit type 1 (sp) in the high 32 bits, the float's bits in the low ones.
    @JvmStatic fun sp(value: Int): Long = (1L shl 32) or (value.toFloat().toRawBits().toLong() and 0xFFFFFFFFL)
    fun spValue(packed: Long): Float = if (packed ushr 32 == 1L) Float.fromBits(packed.toInt()) else Float.NaN

    // As Compose's pager: the drag direction decides, whatever the fling velocity.
    @JvmStatic fun isMovingForward(state: PagerScrollState, velocity: Float) = state.isScrollingForward()
    @JvmStatic fun scrollDelta(state: PagerScrollState) = state.dragDelta
}

object TextComposables {
    fun text(
        text: String, modifier: UiModifier?, color: Long, align: TextAlignment?, style: TextStyle, p5: Int, p6: Int, p7: Int,
        composer: ComposeContext, changed: Int, defaults: Int
    ) = (composer as ComposeContextImpl).emit(
        TextLeaf(text, color, style.fontSizeSp, style.bold, align?.value == TextAlignment.center), modifier
    )
}

object Icons {
    @JvmStatic
    fun icon(painter: Painter, description: String?, modifier: UiModifier?, tint: Long, composer: ComposeContext, changed: Int, defaults: Int) =
        (composer as ComposeContextImpl).emit(IconLeaf(painter.resId, tint), modifier)
}

object IconComposables {
    fun icon(painter: UiPainter, description: String?, modifier: UiModifier?, tint: Long, composer: ComposeContext, changed: Int, defaults: Int) =
        Icons.icon(painter, description, modifier, tint, composer, changed, defaults)
}

class BorderStroke(val color: Long, val width: Float)

object UiWidgets {
    fun invalidApplier() = unnamed.invalidApplier()

    // A thickness of 0 draws a 1 dp line.
    fun divider(modifier: UiModifier?, thickness: Float, color: Long, composer: ComposeContext, changed: Int, defaults: Int) =
        (composer as ComposeContextImpl).emit(DividerLeaf(color, if (thickness > 0f) thickness else 1f), modifier)

    fun borderStroke(color: Long, width: Float) = BorderStroke(color, width)
}

object DialogSlots {
    // No content for a slot.
    @JvmField val emptySlot: ((ComposeContext, Int) -> Unit)? = null
}

object Dialogs {
    // The dialog's children are its text, then its dismiss and confirm buttons.
    fun alertDialog(
        onDismissRequest: () -> Unit, confirmButton: (ComposeContext, Int) -> Unit, modifier: Any?,
        dismissButton: ((ComposeContext, Int) -> Unit)?, text: ((ComposeContext, Int) -> Unit)?, shape: Any?,
        containerColor: Long, iconColor: Long, titleColor: Long, textColor: Long, properties: Any?, composer: ComposeContext, changed: Int
    ) {
        val impl = composer as ComposeContextImpl
        impl.emit(DialogLeaf(onDismissRequest), null) {
            text?.invoke(impl, 0)
            dismissButton?.invoke(impl, 0)
            confirmButton(impl, 0)
        }
    }
}
