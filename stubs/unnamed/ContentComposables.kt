// Stand-in for Compose layout/animation composables: state content, animated visibility, builder content, action bar, constraints.
package unnamed

// Records one layout node (column, row or box by policy) whose children content emits.
internal fun ComposeContextImpl.layout(policy: MeasurePolicy, modifier: UiModifier, content: () -> Unit) {
    startReusableNode()
    if (inserting) createNode(NodeSetters.constructor) else useNode()
    UiNodes.update(this, policy, NodeSetters.setMeasurePolicy)
    UiNodes.update(this, modifier, NodeSetters.setModifier)
    content()
    end(true)
}

class ContentState(@JvmField val message: String, @JvmField val action: String?)

object Composables {
    // A column with the state's message and, when the state has an action, a button handing the state to onStateChange.
    @JvmStatic
    fun stateContent(state: ContentState, onStateChange: (ContentState) -> Unit, modifier: UiModifier, composer: ComposeContext, changed: Int, defaults: Int) {
        val impl = composer as ComposeContextImpl
        impl.layout(ColumnPolicies.measurePolicy(Arrangements.spacedBy(16f), Alignments.centerHorizontally, impl, 0), modifier) {
            TextComposables.text(state.message, null, ThemeLocals.local.current(impl) as Long, TextAlignment(TextAlignment.center), Typography.Default.body, 0, 0, 0, impl, 0, 0)
            state.action?.let { impl.emit(ButtonLeaf(it, null, { onStateChange(state) }, emptyList(), null), null) }
        }
    }

    // content is composed whether shown or not, so the exit transition has something to animate.
    @JvmStatic
    fun animatedVisibility(
        visible: Boolean, modifier: UiModifier, enter: EnterTransition, exit: ExitTransition, label: Any?, content: Any,
        composer: ComposeContext, changed: Int, defaults: Int
    ) {
        val impl = composer as ComposeContextImpl
        @Suppress("UNCHECKED_CAST")
        impl.emit(VisibilityLeaf(visible, enter.toCompose(), exit.toCompose()), modifier) { (content as (ComposeContext, Int) -> Unit)(impl, 0) }
    }
}

object BuilderDefaults {
    @JvmField val initial: List<(ComposeContext, Int) -> Unit> = emptyList()
}

class ContentOptions(@JvmField val spacing: Float, @JvmField val modifier: UiModifier)

class ComposableBuilder(initial: List<(ComposeContext, Int) -> Unit>) {
    @JvmField val items = ArrayList(initial)

    // Composes the collected items in order, in a column spaced and modified by options.
    fun content(options: ContentOptions, composer: ComposeContext, changed: Int) {
        val impl = composer as ComposeContextImpl
        impl.layout(ColumnPolicies.measurePolicy(Arrangements.spacedBy(options.spacing), Alignments.start, impl, 0), options.modifier) {
            items.forEach { it(impl, 0) }
        }
    }
}

object LayoutHelpers {
    fun padding(modifier: UiModifier, all: Float): UiModifier = Paddings.paddingAll(modifier, all)

    fun emptyLocalMap() = LocalValueMap.EMPTY

    // A row with the primary icon action and a share action.
    fun actionBar(
        modifier: UiModifier, p1: Any?, p2: Long, p3: Any?, icon: Int, p5: Any?, p6: Any?, p7: Long, p8: Long, p9: Float, p10: Boolean,
        onPrimary: () -> Unit, onSecondary: () -> Unit, composer: ComposeContext, changed: Int, changed1: Int, defaults: Int
    ) {
        val impl = composer as ComposeContextImpl
        impl.layout(RowPolicies.measurePolicy(Arrangements.spacedBy(16f), Alignments.centerVertically, impl, 0), modifier) {
            impl.emit(ButtonLeaf(null, icon, onPrimary, emptyList(), null), null)
            impl.emit(ButtonLeaf(null, android.R.drawable.ic_menu_share, onSecondary, emptyList(), null), null)
        }
    }
}

class DensityConverter(@JvmField val density: Float) {
    fun toDp(px: Int) = px / density
    fun toPx(dp: Float) = dp * density
}

// constraints hold the max width in px in their low 32 bits; Int.MAX_VALUE means unbounded.
class ConstraintsScope(@JvmField val density: DensityConverter, @JvmField val constraints: Long)

object ConstraintChecks {
    @JvmStatic fun hasBoundedWidth(constraints: Long) = maxWidth(constraints) != Int.MAX_VALUE
    @JvmStatic fun maxWidth(constraints: Long) = constraints.toInt()
}

object DpConstants {
    const val INFINITY = Float.POSITIVE_INFINITY
}
