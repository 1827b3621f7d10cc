// Stand-in for the compiled lambda classes ComposeContentLambda.java builds (clicks, slides, effects, gesture input) and their state.
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import androidx.compose.ui.unit.IntSize as ComposeIntSize

class CloseButtonState(@JvmField var isVisible: Boolean)

class Banner(@JvmField var dismissed: Boolean)

class OverlayState(@JvmField var banner: Banner?)

class GestureKey(val id: Any)

class GestureCallbacks(@JvmField val onTap: (GestureKey) -> Unit)

class ActionLambda(private val action: () -> Unit, private val tag: Byte) : () -> Unit {
    override fun invoke() = action()
}

// The close button acts only while it is shown.
class PairLambda(private val state: CloseButtonState, private val onClose: () -> Unit, private val tag: Byte) : () -> Unit {
    override fun invoke() {
        if (state.isVisible) onClose()
    }
}

class ValueLambda(private val state: AnimatedState, private val tag: Byte) : () -> Offset {
    override fun invoke() = state.value
}

// The effect: each new target read through snapshot state starts an animation toward it.
class CoroutineLambda(private val target: State<*>, private val animation: AnimatedValue, c: Continuation<*>?, private val tag: Byte) :
    (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(scope: Any?, completion: Continuation<Any?>): Any? = suspend {
        snapshotFlow { target.value as Offset }.collect {
            if (it != animation.animationState.value) (scope as CoroutineScope).launch { animation.animateTo(it) }
        }
    }.startCoroutineUninterceptedOrReturn(completion)
}

// Slides by half the height, upward (Compose's default vertical slide).
class SlideOffsetLambda(private val tag: Byte) : (Int) -> Int {
    override fun invoke(height: Int) = -height / 2
}

// Tags 3 and 5 turn a height offset into a slide offset; tags 0 and 1 a height into a changed size.
class TransitionLambda(private val fn: (Int) -> Int, private val tag: Byte) : (ComposeIntSize) -> Any {
    override fun invoke(size: ComposeIntSize): Any =
        if (tag > 1) IntOffset(0, fn(size.height)) else ComposeIntSize(size.width, fn(size.height))
}

// Expands from and shrinks to height 0.
object ExpandSizeLambda : (Int) -> Int {
    override fun invoke(height: Int) = 0
}

object ShrinkSizeLambda : (Int) -> Int {
    override fun invoke(height: Int) = 0
}

// The banner's content: a button that runs the banner's action.
class ContentLambda(private val onAction: () -> Unit, private val tag: Byte) : (ComposeContext, Int) -> Unit {
    override fun invoke(composer: ComposeContext, changed: Int) {
        val impl = composer as ComposeContextImpl
        impl.emit(ButtonLeaf(impl.string(android.R.string.ok), null, onAction, emptyList(), null), null)
    }
}

// The gesture state starts empty for each key and is cleared when the key's effect leaves.
class EffectLambda(private val state: MutableState<Any?>, private val key: GestureKey, private val tag: Byte) :
    (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        state.value = null
        return scope.onDispose { state.value = null }
    }
}

// The gesture state holds the key while pressed; a tap reaches the latest callbacks on the composition's scope.
class GestureInputHandler(
    private val scope: CoroutineScope, private val state: MutableState<Any?>, private val key: GestureKey, private val callbacks: MutableState<*>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onPress = {
            state.value = key
            tryAwaitRelease()
            state.value = null
        },
        onTap = { scope.launch { (callbacks.value as GestureCallbacks).onTap(key) } }
    )
}
