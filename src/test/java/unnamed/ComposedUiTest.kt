/*
 * Composes UI bodies with a recording composer and asserts on the tree of nodes it records. The
 * checks cover which leaves appear, their modifiers, text and resources, and that clicks reach the
 * callbacks passed in. Each test builds content, runs it through run or c.compose, and finds
 * leaves by type among the root's descendants. Composing again on the same ComposerImpl shows two
 * things: remembered lambdas keep their identity, and changed inputs appear in the new tree.
 */
package unnamed

import androidx.compose.animation.EnterTransition
import com.lantatra.removebg.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComposedUiTest {
    private fun composer() = ComposerImpl(RuntimeEnvironment.getApplication())
    private fun run(content: (ComposeContext, Int) -> Unit) = composer().apply { compose(content) }
    /**
     * Lists the groups that recorded a node, in descendant order. The destructured leaf lists in
     * the tests depend on this order.
     */
    private val ComposeContextImpl.nodes get() = root.descendants.mapNotNull { it.node as? RecordedNode }.toList()
    private inline fun <reified T> ComposeContextImpl.all() = nodes.filterIsInstance<T>()
    private val ComposeContextImpl.texts get() = all<TextLeaf>().map { it.text }
    /**
     * Fails unless exactly one Clickable modifier is attached, then runs its handler.
     */
    private fun RecordedNode.click() = (modifier.elements.filterIsInstance<Clickable>().single().onClick)()
    /**
     * Collects the nearest node-bearing groups and looks through groups without a node, so wrapper
     * groups cannot hide a row's cells.
     */
    private fun Group.childNodes(): List<Group> = children.flatMap { if (it.node != null) listOf(it) else it.childNodes() }

    @Test
    fun helpUsGrowPageDrawsItsPartsAndCallsEachCallback() {
        var skipped = 0
        var continued = 0
        // Variant 0 takes the skip callback and the continue callback, in that order.
        val page = ComposeContentLambda({ skipped++ } as Any, { continued++ } as Any, 0)
        val c = run { cc, _ -> page(PaddingValues(), cc, 0) }
        val root = c.all<UiNode>().first()
        assertTrue(Background(GradientBrush(listOf(AppColors.backgroundTop, AppColors.backgroundBottom), true), null) in root.modifier.elements)
        assertEquals(listOf(R.drawable.ic_help_us_grow, R.drawable.ic_help_us_grow_stars), c.all<IconLeaf>().map { it.resId })
        // Destructuring depends on tree order: the skip text comes first, then the title, then the
        // description.
        val (skip, title, description) = c.all<TextLeaf>()
        assertEquals(listOf("Skip", "Help us grow"), listOf(skip.text, title.text))
        assertTrue(title.fontSizeSp == 36f && title.bold && description.centered)
        val button = c.all<ButtonLeaf>().single()
        assertEquals("Rate us", button.text)
        assertEquals(listOf(AppColors.buttonStart, AppColors.buttonEnd), button.colors)
        assertTrue(Size(Float.NaN, 64f) in button.modifier.elements && Fill(true, false) in button.modifier.elements)
        skip.click()
        button.onClick()
        assertEquals(1 to 1, skipped to continued)
        // After recomposing, the skip text's click handler is the same instance, so the handler is
        // remembered rather than rebuilt.
        val action = skip.modifier.elements.filterIsInstance<Clickable>().single().onClick
        c.compose { cc, _ -> page(PaddingValues(), cc, 0) }
        assertSame(action, c.all<TextLeaf>()[0].modifier.elements.filterIsInstance<Clickable>().single().onClick)
    }

    @Test
    fun editorToolbarAndPanelReportChoices() {
        var category: EditorCategory? = null
        val toolbar = run { cc, _ -> EditorUtils.ToolbarSection(0, cc, Modifier) { category = it } }
        assertEquals(listOf("Ratio", "Background", "Text"), toolbar.texts)
        assertEquals(1, toolbar.all<DividerLeaf>().size)
        val buttons = toolbar.all<ButtonLeaf>()
        assertEquals(listOf(R.drawable.ic_ratio, R.drawable.ic_palette, R.drawable.ic_text), buttons.map { it.iconRes })
        // Index 1 is the palette button, which reports BACKGROUND.
        buttons[1].onClick()
        assertEquals(EditorCategory.BACKGROUND, category)

        var open = EditorCategory.RATIO
        var ratio = AspectRatio.FOUR_TO_THREE
        var background = BackgroundColor.WHITE
        // Five swatches, which the background panel below lays out as rows of 2 and 3 cells.
        val swatches = BackgroundColor.entries.take(5)
        val onSelect: (BackgroundColor) -> Unit = { background = it }
        val panel: (ComposeContext, Int) -> Unit = { cc, _ ->
            EditorUtils.EditorPanel(open, background, ratio, swatches, { open = EditorCategory.NONE }, { ratio = it }, onSelect, null, cc, 0)
        }
        val c = run(panel)
        assertEquals(listOf("Choose ratio", "1:1", "4:3", "3:4", "16:9", "9:16"), c.texts)
        // A button counts as selected when its border uses the accent colour. FOUR_TO_THREE is
        // index 1 of the five ratio buttons.
        val marked = { c.all<ButtonLeaf>().map { it.borderColor == AppColors.accent } }
        assertEquals(listOf(false, true, false, false, false), marked())
        // The click only changes the test's variable. The panel shows the new ratio once c.compose
        // runs again.
        c.all<ButtonLeaf>()[3].onClick()
        c.compose(panel)
        assertEquals(AspectRatio.SIXTEEN_TO_NINE, ratio)
        assertEquals(listOf(false, false, false, true, false), marked())
        // Closing sets the category to NONE, and the panel then draws no text at all.
        c.all<IconLeaf>().single { it.resId == R.drawable.ic_close }.click()
        c.compose(panel)
        assertEquals(EditorCategory.NONE, open)
        assertEquals(emptyList<String>(), c.texts)

        open = EditorCategory.BACKGROUND
        c.compose(panel)
        assertEquals(listOf("Choose background"), c.texts)
        // Rows are matched by their space-between, vertically centred measure policy, which the
        // header row also uses.
        val rows = c.root.descendants.filter { (it.node as? UiNode)?.policy == RowMeasurePolicy(Arrangements.spaceBetween, Alignments.centerVertically) }.toList().drop(1) // the header's row comes first
        assertEquals(listOf(2, 3), rows.map { it.childNodes().size })
        val boxes = rows.flatMap { it.childNodes() }
        // The first cell draws the container image and the second draws the selected icon.
        assertEquals(listOf(R.drawable.ic_editor_container), boxes[0].descendants.mapNotNull { (it.node as? ImageLeaf)?.resId }.toList())
        assertEquals(listOf(R.drawable.ic_selected), boxes[1].descendants.mapNotNull { (it.node as? IconLeaf)?.resId }.toList())
        val clickOf = { i: Int -> (rows.flatMap { it.childNodes() }[i].node as RecordedNode).modifier.elements.filterIsInstance<Clickable>().single().onClick }
        // Cell 3 selects RED. Its click lambda survives recomposition as the same instance.
        val before = clickOf(3)
        before()
        assertEquals(BackgroundColor.RED, background)
        c.compose(panel)
        assertSame(before, clickOf(3))
    }

    @Test
    fun editorDialogDownloadAndThemedSection() {
        var confirmed: Pair<String, String>? = null
        var dismissed = 0
        val c = run { cc, _ -> EditorUtils.EditableTextField({ dismissed++ }, { a, b -> confirmed = a to b }, cc, 0) }
        val dialog = c.all<DialogLeaf>().single()
        c.all<TextFieldLeaf>().zip(listOf("Hello", "World")).forEach { (field, text) -> field.onValueChange(text) }
        // Typing only updates field state, and recomposeInvalidated re-runs the invalidated scopes
        // so the leaves show the new values.
        c.recomposeInvalidated()
        assertEquals(listOf("Hello", "World"), c.all<TextFieldLeaf>().map { it.value })
        // The confirm button passes both field texts to the confirm callback. The dialog's dismiss
        // goes to the other callback, once.
        c.all<ButtonLeaf>().single().onClick()
        dialog.onDismiss()
        assertEquals("Hello" to "World", confirmed)
        assertEquals(1, dismissed)

        var downloads = 0
        var shares = 0
        val bar = run { cc, _ -> EditorUtils.DownloadButton({ downloads++ }, { shares++ }, null, cc, 0) }
        // The bar draws exactly two buttons: download first, then share.
        val (download, share) = bar.all<ButtonLeaf>()
        assertEquals(R.drawable.ic_download, download.iconRes)
        download.onClick()
        share.onClick()
        assertEquals(1 to 1, downloads to shares)

        var typed = ""
        val section = run { cc, _ -> EditorUtils.ThemedTextSection("Caption", "hello", { typed = it }, cc, 0) }
        // The label is drawn in LocalDefaults.standard.
        assertEquals(LocalDefaults.standard, section.all<TextLeaf>().single { it.text == "Caption" }.color)
        section.all<TextFieldLeaf>().single().apply { assertEquals("hello", value) }.onValueChange("hey")
        assertEquals("hey", typed)
    }

    @Test
    fun closeButtonFollowsVisibilityAndKeepsItsAction() {
        var closed = 0
        val state = CloseButtonState(true)
        val onClose: () -> Unit = { closed++ }
        // Variant 6 reads visibility from the state on each composition.
        val button = ComposeContentLambda(state, onClose, 6)
        val content: (ComposeContext, Int) -> Unit = { cc, _ -> button(null, cc, 0) }
        val c = run(content)
        val leaf = c.all<ButtonLeaf>().single()
        assertEquals(R.drawable.ic_close, leaf.iconRes)
        assertTrue(Alpha(1f) in leaf.modifier.elements && PaddingValues(16f, 16f, 16f, 16f) in leaf.modifier.elements)
        leaf.onClick()
        // Hiding only drops alpha to 0: the button, its 16 padding and its click lambda all stay.
        // A hidden button therefore still calls onClose when clicked.
        state.isVisible = false
        c.compose(content)
        val hidden = c.all<ButtonLeaf>().single()
        assertTrue(Alpha(0f) in hidden.modifier.elements && PaddingValues(16f, 16f, 16f, 16f) in hidden.modifier.elements)
        assertSame(leaf.onClick, hidden.onClick)
        hidden.onClick()
        assertEquals(1, closed)
    }

    @Test
    fun bannerShowsWhileUndismissedAndRunsItsAction() {
        var actions = 0
        // The banner starts undismissed, so it shows with a non-empty enter transition.
        val overlay = OverlayState(Banner(false))
        val onAction: () -> Unit = { actions++ }
        val banner = ComposeContentLambda(overlay, onAction, 9)
        val content: (ComposeContext, Int) -> Unit = { cc, _ -> banner(null, cc, 0) }
        val c = run(content)
        val leaf = c.all<VisibilityLeaf>().single()
        assertTrue(leaf.visible && leaf.enter != EnterTransition.None)
        c.all<ButtonLeaf>().single().onClick()
        assertEquals(1, actions)
        // A dismissed banner and a missing banner both keep the visibility leaf, but hidden.
        overlay.banner!!.dismissed = true
        c.compose(content)
        assertEquals(false, c.all<VisibilityLeaf>().single().visible)
        overlay.banner = null
        c.compose(content)
        assertEquals(false, c.all<VisibilityLeaf>().single().visible)
    }

    @Test
    fun otherBodiesRunOnTheComposer() {
        var handed: ContentState? = null
        val state = ContentState("Nothing yet", "Retry")
        // Variant 1 puts the given padding and a full fill on the outer column, 32/16 padding on
        // the inner one, and passes the whole state to the button callback.
        val padded = run { cc, _ -> ComposeContentLambda(state, { s: ContentState -> handed = s } as Any, 1)(PaddingValues(1f, 2f, 3f, 4f), cc, 0) }
        val columns = padded.all<UiNode>()
        assertTrue(PaddingValues(1f, 2f, 3f, 4f) in columns[0].modifier.elements && Fill(true, true) in columns[0].modifier.elements)
        assertTrue(PaddingValues(32f, 16f, 32f, 16f) in columns[1].modifier.elements)
        assertEquals(listOf("Nothing yet"), padded.texts)
        padded.all<ButtonLeaf>().single().onClick()
        assertSame(state, handed)

        val colors = listOf(ColorValue(0xFF000001L), ColorValue(0xFF000002L))
        // With density 2 and 400 passed in, the bar is 200 wide. At progress 0.25 it is offset by
        // 50, a quarter of that width.
        val bar = run { cc, _ ->
            ComposeContentLambda(colors, RuntimeHelpers.mutableStateOf(0.25f), 2)(ConstraintsScope(DensityConverter(2f), 400L), cc, 0)
        }
        val elements = bar.all<BoxLeaf>().single().modifier.elements
        assertTrue(Size(200f, Float.NaN) in elements && OffsetX(50f) in elements)
        assertTrue(Background(GradientBrush(listOf(0xFF000001L, 0xFF000002L), false), Shapes.indicatorShape) in elements)

        val build = { b: ComposableBuilder -> b.items.add { cc, _ -> (cc as ComposeContextImpl).emit(TextLeaf("item", 0L, Float.NaN, false, false), null) } }
        // Variant 3 composes each item that the build lambda adds. After two compositions there is
        // still a single item.
        val built = ComposeContentLambda(build as Any, ContentOptions(8f, Modifier), 3)
        val content: (ComposeContext, Int) -> Unit = { cc, _ -> built(null, cc, 1) }
        val b = run(content).apply { compose(content) }
        assertEquals(listOf("item"), b.texts)

        // Wraps the packed long of a Compose geometry Offset, so the provider must return an equal
        // value.
        val target = Offset(androidx.compose.ui.geometry.Offset(10f, 20f).packedValue)
        val providers = ArrayList<() -> Offset>()
        val offset = ComposeContentLambda({ target } as Any, { p: () -> Offset -> providers += p; Modifier } as Any, 8)
        val key = GestureKey("a")
        var gestureKey = key
        val modifiers = ArrayList<Modifier>()
        val both: (ComposeContext, Int) -> Unit = { cc, _ ->
            offset(null, cc, null)
            modifiers += ComposeContentLambda(GestureCallbacks {}, gestureKey, 11)(null, cc, null) as Modifier
        }
        val g = run(both).apply { compose(both) }
        // Both compositions must give the modifier factory the same provider instance.
        assertEquals(target, providers[0]())
        assertSame(providers[0], providers[1])
        // The gesture handler is reused while the key is unchanged and rebuilt once gestureKey
        // differs.
        val (first, second) = modifiers.map { it.elements.single() as PointerInput }
        assertTrue(first.key === key && first.handler is GestureInputHandler)
        assertSame(first.handler, second.handler)
        gestureKey = GestureKey("b")
        g.compose(both)
        assertNotSame(first.handler, (modifiers[2].elements.single() as PointerInput).handler)
    }
}
