/*
 * Holds shared design pieces for the recorded UI: a palette of ARGB colour constants and a few
 * button and text helpers. Each button helper accepts a long Compose-style parameter list. From
 * it, only the label or icon, click handler, colour list and modifier reach the ButtonLeaf it
 * emits into the ComposeContextImpl. The text helper just forwards to TextComposables.
 */
package unnamed

// The app's colours as ARGB values.
object AppColors {
    /**
     * Each value is 0xAARRGGBB held in a Long; the leading FF makes the colour fully opaque.
     */
    @JvmField val backgroundTop = 0xFF1B1340L
    @JvmField val backgroundBottom = 0xFF4A3F8CL
    @JvmField val panelBackground = 0xFF1E1E26L
    @JvmField val divider = 0xFF34343FL
    @JvmField val accent = 0xFF7C4DFFL
    @JvmField val accentSecondary = 0xFFFF4F9AL
    @JvmField val outline = 0xFF5D5D6BL
    @JvmField val headerText = 0xFFF4F4F8L
    @JvmField val titleText = 0xFFFFFFFFL
    @JvmField val labelText = 0xFFCACAD6L
    @JvmField val secondaryText = 0xFFB3AFCCL
    @JvmField val closeIconTint = 0xFF9E9EABL
    /**
     * Start and end colours come in pairs, for use as two-stop gradients.
     */
    @JvmField val ratioStart = 0xFF00B4DBL
    @JvmField val ratioEnd = 0xFF0083B0L
    @JvmField val textStart = 0xFFF7971EL
    @JvmField val textEnd = 0xFFFFD200L
    @JvmField val buttonStart = 0xFFFF6A3DL
    @JvmField val buttonEnd = 0xFFE0247EL
}

/**
 * Both helpers cast the composer to ComposeContextImpl, so any other ComposeContext makes them
 * throw. gradientButton unwraps each colour from ColorValue; iconButton uses its tint as the only
 * colour.
 */
object AppButtons {
    // A text button on a gradient of colors (ColorValue items).
    @JvmStatic
    fun gradientButton(
        onClick: () -> Unit, text: String, modifier: UiModifier, p3: Boolean, p4: Boolean, p5: Boolean, p6: Any?, p7: Long, p8: Long,
        p9: Any?, p10: Float, p11: Long, p12: Long, p13: Float, p14: Float, p15: Float, p16: Float, p17: Float, p18: Float, p19: Long,
        colors: List<*>, p21: Boolean, p22: Boolean, p23: Any?, p24: Any?, composer: ComposeContext, c0: Int, c1: Int, c2: Int, defaults: Int
    ) = (composer as ComposeContextImpl).emit(ButtonLeaf(text, null, onClick, colors.map { (it as ColorValue).value }, null), modifier)

    // An icon button drawn in tint.
    @JvmStatic
    fun iconButton(
        modifier: UiModifier, icon: Int, onClick: () -> Unit, p3: Long, p4: Long, p5: Boolean, iconSize: Float, p7: Any?, tint: Long,
        p9: Long, p10: Float, p11: Any?, p12: Float, p13: Any?, composer: ComposeContext, c0: Int, c1: Int, defaults: Int
    ) = (composer as ComposeContextImpl).emit(ButtonLeaf(null, icon, onClick, listOf(tint), null), modifier)
}

/**
 * The colour list is the options' values, or a one-item list with background when options is null;
 * the border uses the stroke's colour, or none when stroke is null.
 */
object GradientButtons {
    // An icon button on the options gradient (or on background when there are none), with the stroke's border.
    fun gradientIconButton(
        modifier: UiModifier, icon: Int, onClick: () -> Unit, p3: Long, p4: Long, p5: Boolean, iconSize: Float, p7: Any?,
        background: Long, p9: Long, radius: Float, options: List<UiColor>?, p12: Float, stroke: BorderStroke?,
        composer: ComposeContext, c0: Int, c1: Int, defaults: Int
    ) = (composer as ComposeContextImpl).emit(
        ButtonLeaf(null, icon, onClick, options?.map { it.value } ?: listOf(background), stroke?.color), modifier
    )
}

object TextComponents {
    /**
     * Passes every argument unchanged to TextComposables.text.
     */
    @JvmStatic
    fun text(
        text: String, modifier: UiModifier?, color: Long, align: TextAlignment?, style: TextStyle, p5: Int, p6: Int, p7: Int,
        composer: ComposeContext, changed: Int, defaults: Int
    ) = TextComposables.text(text, modifier, color, align, style, p5, p6, p7, composer, changed, defaults)

    /**
     * Chains a one-element modifier holding the offset after the given one with then.
     */
    @JvmStatic
    fun offsetX(modifier: Modifier, dp: Float): Modifier = modifier.then(Modifier(listOf(OffsetX(dp))))
}
