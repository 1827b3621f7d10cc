/*
 * Provides the editor's small callable objects. Restart blocks re-run one EditorUtils composable
 * with the arguments captured at its last run. Content bodies draw the text section and the text
 * dialog, and click actions are bound to a fixed choice. Several classes pick their behaviour by a
 * tag byte, so one class serves more than one composable. Each restart ORs 1 into its captured
 * change flags before the call. Emitting code casts the composer to ComposeContextImpl and adds
 * ButtonLeaf or TextFieldLeaf nodes to it.
 */
package unnamed

/**
 * Restarts here ignore the incoming change mask and replay their captured flags instead.
 */
private typealias Content = (ComposeContext, Int) -> Unit

interface EditorMarker

/**
 * EditorScreen maps a null category to NONE, so both mean that no panel is open.
 */
enum class EditorCategory { RATIO, BACKGROUND, TEXT, NONE }

enum class AspectRatio { ONE_TO_ONE, FOUR_TO_THREE, THREE_TO_FOUR, SIXTEEN_TO_NINE, NINE_TO_SIXTEEN }

/**
 * ARGB values: TRANSPARENT has alpha 0, and the rest are opaque.
 */
enum class BackgroundColor(val color: UiColor) {
    TRANSPARENT(UiColor(0x00000000L)),
    WHITE(UiColor(0xFFFFFFFFL)),
    BLACK(UiColor(0xFF000000L)),
    RED(UiColor(0xFFE53935L)),
    BLUE(UiColor(0xFF1E88E5L)),
    GREEN(UiColor(0xFF43A047L))
}

// Restart blocks re-run their composable with the stored arguments; bit 0 forces the body to run.
@Suppress("UNCHECKED_CAST")
class RestartBlock(private val a: Any?, private val b: Any?, private val changedFlags: Int, private val tag: Byte) : Content {
    /**
     * Tag 1 wraps content with one provided local and tag 2 with an array of them; any other tag
     * restarts EditorCategories, with a as the selection callback and b as the modifier.
     */
    override fun invoke(composer: ComposeContext, changed: Int) = when (tag.toInt()) {
        1 -> EditorUtils.ContentWrapper(a as ProvidedLocal, b as Content, composer, changedFlags or 1)
        2 -> EditorUtils.MultiContentWrapper(a as Array<ProvidedLocal>, b as Content, composer, changedFlags or 1)
        else -> EditorUtils.EditorCategories(changedFlags or 1, composer, b as UiModifier, a as (EditorCategory) -> Unit)
    }
}

// Tags 9 and 22 restart ToolbarSection and EditableTextField; tag 21 is the dialog body with two text fields.
@Suppress("UNCHECKED_CAST")
class RestartAction(private val a: Any?, private val b: Any?, private val changedFlags: Int, private val tag: Byte) : Content {
    /**
     * The short form starts with zero change flags, for bodies that are not restarts.
     */
    constructor(a: Any?, b: Any?, tag: Byte) : this(a, b, 0, tag)

    override fun invoke(composer: ComposeContext, changed: Int) = when (tag.toInt()) {
        9 -> EditorUtils.ToolbarSection(changedFlags or 1, composer, b as UiModifier, a as (EditorCategory) -> Unit)
        22 -> EditorUtils.EditableTextField(a as () -> Unit, b as (String, String) -> Unit, composer, changedFlags or 1)
        else -> listOf(a, b).forEach {
            val state = it as TextState
            (composer as ComposeContextImpl).emit(TextFieldLeaf(state.value, { v -> state.value = v }), null)
        }
    }
}

// Tags 15 and 7 restart ThemedTextSection and DownloadButton; tag 13 is the dialog's confirm button.
@Suppress("UNCHECKED_CAST")
class ComposableAction(private val tag: Byte, private val changedFlags: Int, private val a: Any?, private val b: Any?, private val c: Any?) : Content {
    /**
     * The short form starts with zero change flags, as used for the dialog's confirm button.
     */
    constructor(a: Any?, b: Any?, c: Any?, tag: Byte) : this(tag, 0, a, b, c)

    override fun invoke(composer: ComposeContext, changed: Int) = when (tag.toInt()) {
        15 -> EditorUtils.ThemedTextSection(a as String?, b as String, c as (String) -> Unit, composer, changedFlags or 1)
        7 -> EditorUtils.DownloadButton(a as () -> Unit, b as () -> Unit, c as UiModifier?, composer, changedFlags or 1)
        else -> {
            val impl = composer as ComposeContextImpl
            val first = b as TextState
            val second = c as TextState
            val onConfirm = a as (String, String) -> Unit
            // Both fields are read at click time, so the callback gets the current text; the label
            // is the platform OK string on the accent gradient.
            impl.emit(ButtonLeaf(impl.string(android.R.string.ok), null, { onConfirm(first.value, second.value) }, listOf(AppColors.accent, AppColors.accentSecondary), null), null)
        }
    }
}

class PickerRestartBlock(
    private val swatches: List<BackgroundColor>, private val selected: BackgroundColor, private val onClose: () -> Unit,
    private val onSelect: (BackgroundColor) -> Unit, private val modifier: UiModifier?, private val changedFlags: Int, private val tag: Byte
) : Content {
    /**
     * Re-runs BackgroundPicker with the swatches, selection and callbacks captured at its last
     * run.
     */
    override fun invoke(composer: ComposeContext, changed: Int) =
        EditorUtils.BackgroundPicker(swatches, selected, onClose, onSelect, modifier, composer, changedFlags or 1)
}

class SwatchRestartBlock(
    private val onClick: () -> Unit, private val selected: Boolean, private val modifier: UiModifier?, private val color: Long,
    private val transparent: Boolean, private val width: Float, private val radius: Float, private val changedFlags: Int, private val defaultFlags: Int
) : Content {
    /**
     * defaultFlags passes through unchanged; only the change flags get bit 0 set.
     */
    override fun invoke(composer: ComposeContext, changed: Int) =
        EditorUtils.ColorSwatch(onClick, selected, modifier, color, transparent, width, radius, composer, changedFlags or 1, defaultFlags)
}

class HeaderRestartBlock(
    private val tag: Byte, private val changedFlags: Int, private val onClose: () -> Unit, private val title: String, private val modifier: UiModifier
) : Content {
    override fun invoke(composer: ComposeContext, changed: Int) = EditorUtils.SectionHeader(onClose, title, modifier, composer, changedFlags or 1)
}

// One name for two restarts: the 6-argument form re-runs IconOptionRow, the 5-argument form RatioSection.
class RowRestartBlock private constructor(private val run: Content) : Content by run {
    /**
     * Each constructor closes over its arguments, and the resulting lambda becomes the delegate
     * that invoke forwards to.
     */
    constructor(title: String, onClick: () -> Unit, icon: Int, options: List<UiColor>, modifier: UiModifier?, changedFlags: Int) :
        this({ composer, _ -> EditorUtils.IconOptionRow(title, onClick, icon, options, modifier, composer, changedFlags or 1) })

    constructor(onRatioSelect: (AspectRatio) -> Unit, onClose: () -> Unit, selected: AspectRatio, modifier: UiModifier?, changedFlags: Int) :
        this({ composer, _ -> EditorUtils.RatioSection(onRatioSelect, onClose, selected, modifier, composer, changedFlags or 1) })
}

class RatioOptionRestartBlock(
    private val title: String, private val icon: Int, private val isSelected: Boolean, private val onClick: () -> Unit,
    private val modifier: UiModifier?, private val changedFlags: Int
) : Content {
    override fun invoke(composer: ComposeContext, changed: Int) = EditorUtils.RatioOption(title, icon, isSelected, onClick, modifier, composer, changedFlags or 1)
}

class PanelRestartBlock(
    private val category: EditorCategory, private val background: BackgroundColor, private val ratio: AspectRatio,
    private val swatches: List<BackgroundColor>, private val onClose: () -> Unit, private val onRatioSelect: (AspectRatio) -> Unit,
    private val onBackgroundSelect: (BackgroundColor) -> Unit, private val modifier: UiModifier?, private val changedFlags: Int
) : Content {
    /**
     * Replays the whole panel with the captured values, so its callbacks still point at the
     * editor's update lambdas.
     */
    override fun invoke(composer: ComposeContext, changed: Int) = EditorUtils.EditorPanel(
        category, background, ratio, swatches, onClose, onRatioSelect, onBackgroundSelect, modifier, composer, changedFlags or 1
    )
}

// ThemedTextSection's content: the optional title in the provided content colour, then the text field on the palette's surface.
class TextSectionContent(
    private val palette: Palette, private val value: String, private val onValueChange: (String) -> Unit, private val title: String?
) : Content {
    override fun invoke(composer: ComposeContext, changed: Int) {
        // The title colour is the Long that the theme local holds in this composition, read again
        // on each run.
        if (title != null) TextComposables.text(title, null, ThemeLocals.local.current(composer) as Long, null, ThemeAccess.typography(composer).titleStyle, 0, 0, 0, composer, 0, 0)
        (composer as ComposeContextImpl).emit(TextFieldLeaf(value, onValueChange), UiResources.background(Modifier, palette.surface, Shapes.rectangle))
    }
}

class ClickAction(private val onClick: () -> Unit, private val tag: Byte) : () -> Unit {
    override fun invoke() = onClick()
}

class DismissAction(private val onDismiss: () -> Unit, private val tag: Byte) : () -> Unit {
    override fun invoke() = onDismiss()
}

// Swallows a click so it does not reach what lies under the panel.
class NoOpAction(private val tag: Byte) : () -> Unit {
    override fun invoke() = Unit
}

/**
 * Binds one swatch, so each colour cell gets its own zero-argument click handler.
 */
class SwatchSelectAction(private val onSelect: (BackgroundColor) -> Unit, private val swatch: BackgroundColor, private val tag: Byte) : () -> Unit {
    override fun invoke() = onSelect(swatch)
}

// Tags 0-4 report the AspectRatio of that ordinal, tags 5-7 EditorCategory RATIO, BACKGROUND, TEXT.
class OptionSelectAction(private val onSelect: Function1<*, Unit>, private val tag: Byte) : () -> Unit {
    /**
     * For example, tag 3 gives AspectRatio.entries[3], SIXTEEN_TO_NINE, and tag 6 gives
     * EditorCategory.entries[1], BACKGROUND. The callback's type is not checked, so it must accept
     * what its tag produces.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = (onSelect as (Any) -> Unit)(if (tag < 5) AspectRatio.entries[tag.toInt()] else EditorCategory.entries[tag - 5])
}
