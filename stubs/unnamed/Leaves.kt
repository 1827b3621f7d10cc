// Stand-in for Compose UI's layout nodes and the leaves (text, icon, image, button, ...) a composition emits.
package unnamed

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition

sealed class RecordedNode {
    var modifier: UiModifier = Modifier
}

// A layout node: column, row or box by its measure policy.
class UiNode : RecordedNode() {
    var policy: MeasurePolicy? = null
    var locals: CompositionLocalMap? = null
    var keyHash = 0
    var initialized = false
}

sealed class Leaf : RecordedNode()

// fontSizeSp NaN is the theme's default size.
class TextLeaf(val text: String, val color: Long, val fontSizeSp: Float, val bold: Boolean, val centered: Boolean) : Leaf()

class IconLeaf(val resId: Int, val tint: Long) : Leaf()

class ImageLeaf(val resId: Int) : Leaf()

class ButtonLeaf(val text: String?, val iconRes: Int?, val onClick: () -> Unit, val colors: List<Long>, val borderColor: Long?) : Leaf()

class DividerLeaf(val color: Long, val thickness: Float) : Leaf()

class TextFieldLeaf(val value: String, val onValueChange: (String) -> Unit) : Leaf()

// Its children are the dialog's content.
class DialogLeaf(val onDismiss: () -> Unit) : Leaf()

// Its children show while visible.
class VisibilityLeaf(val visible: Boolean, val enter: EnterTransition, val exit: ExitTransition) : Leaf()

class BoxLeaf : Leaf()
