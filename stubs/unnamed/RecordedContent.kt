// Stand-in for the Compose UI applier: runs content on the composer stand-in and draws its recorded tree with real Compose.
package unnamed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.BiasAlignment as CBias
import androidx.compose.ui.Modifier as CModifier
import androidx.compose.ui.graphics.Brush as CBrush
import androidx.compose.ui.text.font.FontWeight as CFontWeight

// Re-runs content on every recomposition (the caller's, or a version bump when stand-in state changes) and
// draws the tree in a column; v changes on every run and reaches every drawing scope, so all of them redraw.
@Composable
fun RecordedContent(modifier: CModifier = CModifier, content: (ComposeContext, Int) -> Unit) {
    val context = LocalContext.current
    val composer = remember { ComposerImpl(context) }
    val version = remember { mutableIntStateOf(0) }
    val pass = remember { intArrayOf(0) }
    composer.effectContext = rememberCoroutineScope().coroutineContext
    composer.onInvalidate = { version.intValue++ }
    DisposableEffect(composer) { onDispose { composer.dispose() } }
    val v = version.intValue + ++pass[0]
    composer.compose(content)
    composer.recomposeInvalidated()
    Column(modifier) { Children(composer.root, v, null) }
}

@Composable
private fun Children(g: Group, v: Int, align: ((Any) -> CModifier)?) {
    for (c in g.children) key(c) {
        val n = c.node
        if (n is RecordedNode) Node(c, n, v, align) else Children(c, v, align)
    }
}

private val PILL = RoundedCornerShape(50)

@Composable
private fun Node(g: Group, n: RecordedNode, v: Int, align: ((Any) -> CModifier)?) {
    val m = n.modifier.toCompose(align)
    when (n) {
        is UiNode -> when (val p = n.policy) {
            is ColumnMeasurePolicy -> Column(m, vertical(p.arrangement), CBias.Horizontal(p.alignment.bias)) {
                Children(g, v) { a -> CModifier.align(CBias.Horizontal((a as HorizontalAlignment).bias)) }
            }
            is RowMeasurePolicy -> Row(m, horizontal(p.arrangement), CBias.Vertical(p.alignment.bias)) {
                Children(g, v) { a -> CModifier.align(CBias.Vertical((a as VerticalAlignment).bias)) }
            }
            is BoxMeasurePolicy -> Box(m, p.alignment.real(), p.propagateMinConstraints) {
                Children(g, v) { a -> CModifier.align((a as BiasAlignment).real()) }
            }
            null -> Box(m) { Children(g, v, null) }
        }
        is TextLeaf -> Text(
            n.text, m, color(n.color), if (n.fontSizeSp.isNaN()) TextUnit.Unspecified else n.fontSizeSp.sp,
            fontWeight = if (n.bold) CFontWeight.Bold else null, textAlign = if (n.centered) TextAlign.Center else null
        )
        is IconLeaf -> Icon(painterResource(n.resId), null, m, color(n.tint))
        is ImageLeaf -> Image(painterResource(n.resId), null, m)
        is ButtonLeaf -> Box(
            m.clip(PILL).then(fill(n.colors)).then(n.borderColor?.let { CModifier.border(2.dp, color(it), PILL) } ?: CModifier)
                .clickable(role = Role.Button, onClick = n.onClick),
            contentAlignment = Alignment.Center
        ) {
            // White on the button's own colours; untinted where it has none.
            val content = if (n.colors.isEmpty()) Color.Unspecified else Color.White
            // Icon and text share one centre-aligned Box, so when both are set they stack at its
            // centre. A Material3 Button lays its content out in a Row instead. This pill Box also
            // has no minimum size, and when colors is empty it has no fill.
            n.iconRes?.let { Icon(painterResource(it), null, tint = content) }
            n.text?.let { Text(it, CModifier.padding(horizontal = 16.dp, vertical = 12.dp), content) }
            Children(g, v, null)
        }
        is DividerLeaf -> HorizontalDivider(m, n.thickness.dp, color(n.color))
        is TextFieldLeaf -> TextField(n.value, n.onValueChange, m)
        is DialogLeaf -> Dialog(n.onDismiss) {
            Surface(shape = RoundedCornerShape(16.dp)) {
                Column(m.padding(16.dp), Arrangement.spacedBy(8.dp)) { Children(g, v, null) }
            }
        }
        is VisibilityLeaf -> AnimatedVisibility(n.visible, m, n.enter, n.exit) { Children(g, v, null) }
        is BoxLeaf -> Box(m)
    }
}

private fun color(argb: Long) = if (argb == ColorValue.UNSPECIFIED) Color.Unspecified else Color(argb)

private fun fill(colors: List<Long>) = when (colors.size) {
    0 -> CModifier
    1 -> CModifier.background(color(colors[0]))
    else -> CModifier.background(CBrush.horizontalGradient(colors.map(::color)))
}

private fun BiasAlignment.real() = CBias(horizontal, vertical)

private fun UiShape?.real() = when {
    this == null -> RectangleShape
    pill -> PILL
    radius > 0f -> RoundedCornerShape(radius.dp)
    else -> RectangleShape
}

private fun vertical(a: UiArrangement) = when (a.kind) {
    1 -> Arrangement.spacedBy(a.space.dp)
    2 -> Arrangement.SpaceBetween
    3 -> Arrangement.SpaceAround
    else -> Arrangement.Top
}

private fun horizontal(a: UiArrangement) = when (a.kind) {
    1 -> Arrangement.spacedBy(a.space.dp)
    2 -> Arrangement.SpaceBetween
    3 -> Arrangement.SpaceAround
    else -> Arrangement.Start
}

private fun UiModifier.toCompose(align: ((Any) -> CModifier)?): CModifier = elements.fold(CModifier as CModifier) { m, e ->
    m.then(
        when (e) {
            is PaddingValues -> CModifier.padding(e.start.dp, e.top.dp, e.end.dp, e.bottom.dp)
            is Background -> if (e.color is GradientBrush) {
                val colors = e.color.colors.map(::color)
                CModifier.background(if (e.color.vertical) CBrush.verticalGradient(colors) else CBrush.horizontalGradient(colors), e.shape.real())
            } else CModifier.background(color(e.color as Long), e.shape.real())
            is Size -> (if (e.width.isFinite()) CModifier.width(e.width.dp) else CModifier)
                .then(if (e.height.isFinite()) CModifier.height(e.height.dp) else CModifier)
            is Fill -> if (!e.height) CModifier.fillMaxWidth() else if (e.width) CModifier.fillMaxSize() else CModifier.fillMaxHeight()
            is Clickable -> if (e.ripple) CModifier.clickable(e.enabled, onClick = e.onClick)
                else CModifier.clickable(null, null, e.enabled, onClick = e.onClick)
            is Alpha -> CModifier.alpha(e.alpha)
            is Clip -> CModifier.clip(e.shape.real())
            is Border -> CModifier.border(e.width.dp, color(e.color), e.shape.real())
            is OffsetX -> CModifier.offset(x = e.dp.dp)
            is Align -> align?.invoke(e.alignment) ?: CModifier
            is PointerInput -> CModifier.pointerInput(e.key, e.handler)
            is Custom -> e.apply(CModifier)
            else -> CModifier
        }
    )
}
