// Stand-in for Compose animation: easing, tween/spring specs, enter/exit transitions and an animated offset.
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkOut
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.animation.EnterTransition as ComposeEnter
import androidx.compose.animation.ExitTransition as ComposeExit
import androidx.compose.ui.geometry.Offset as ComposeOffset
import androidx.compose.ui.unit.IntSize as ComposeIntSize

fun interface Easing {
    fun transform(fraction: Float): Float
}

object Easings {
    @JvmField val defaultEasing = Easing { FastOutSlowInEasing.transform(it) }
}

interface FiniteAnimationSpec {
    fun <T> toCompose(): androidx.compose.animation.core.FiniteAnimationSpec<T>
}

class TweenSpec(val durationMillis: Int, val delayMillis: Int, val easing: Easing) : FiniteAnimationSpec {
    override fun <T> toCompose(): androidx.compose.animation.core.FiniteAnimationSpec<T> = tween(durationMillis, delayMillis) { easing.transform(it) }
}

// A damping ratio of 0 would never settle, so it stands for Compose's default (no bounce).
class SpringSpec(val dampingRatio: Float, val stiffness: Float, val visibilityThreshold: IntSize?) : FiniteAnimationSpec {
    @Suppress("UNCHECKED_CAST")
    override fun <T> toCompose(): androidx.compose.animation.core.FiniteAnimationSpec<T> =
        spring(if (dampingRatio > 0f) dampingRatio else Spring.DampingRatioNoBouncy, stiffness, visibilityThreshold?.toCompose() as T?)
}

// Width in the high 32 bits, height in the low 32 bits.
class IntSize(@JvmField val packed: Long) {
    fun toCompose() = ComposeIntSize((packed shr 32).toInt(), packed.toInt())
}

class Fade(val alpha: Float, val spec: FiniteAnimationSpec)

class Slide(val offset: (ComposeIntSize) -> Any, val spec: FiniteAnimationSpec)

class ChangeSize(val alignment: Alignment, val size: (ComposeIntSize) -> Any, val spec: FiniteAnimationSpec)

class TransitionData(
    @JvmField val fade: Fade?, @JvmField val slide: Slide?, @JvmField val changeSize: ChangeSize?, @JvmField val scale: Any?, p4: Any?, mask: Int
) {
    // Each part of other replaces the same part here, as Compose's transition plus does.
    fun plus(o: TransitionData) = TransitionData(o.fade ?: fade, o.slide ?: slide, o.changeSize ?: changeSize, o.scale ?: scale, null, 0)
}

abstract class EnterTransition(@JvmField val data: TransitionData) {
    fun plus(other: EnterTransition) = EnterTransitionImpl(data.plus(other.data))

    /**
     * Only fade, slide and changeSize are converted and scale is dropped, so a transition that
     * carries a scale part shows no scaling here, unlike Compose, which also applies its scaleIn
     * part.
     */
    fun toCompose(): ComposeEnter = listOfNotNull(
        data.fade?.let { fadeIn(it.spec.toCompose(), it.alpha) },
        data.slide?.let { s -> slideIn(s.spec.toCompose()) { s.offset(it) as IntOffset } },
        data.changeSize?.let { c -> expandIn(c.spec.toCompose(), c.alignment, true) { c.size(it) as ComposeIntSize } }
    ).fold(ComposeEnter.None) { a, b -> a + b }
}

class EnterTransitionImpl(data: TransitionData) : EnterTransition(data)

abstract class ExitTransition(@JvmField val data: TransitionData) {
    fun plus(other: ExitTransition): ExitTransition = ExitTransitionImpl(data.plus(other.data))

    /**
     * As on enter, scale is dropped here, unlike Compose's exit transition, which also applies a
     * scaleOut part.
     */
    fun toCompose(): ComposeExit = listOfNotNull(
        data.fade?.let { fadeOut(it.spec.toCompose(), it.alpha) },
        data.slide?.let { s -> slideOut(s.spec.toCompose()) { s.offset(it) as IntOffset } },
        data.changeSize?.let { c -> shrinkOut(c.spec.toCompose(), c.alignment, true) { c.size(it) as ComposeIntSize } }
    ).fold(ComposeExit.None) { a, b -> a + b }
}

class ExitTransitionImpl(data: TransitionData) : ExitTransition(data)

object Transitions {
    @JvmStatic fun toAlignment(vertical: VerticalAlignment): Alignment = when (vertical) {
        Alignments.top -> Alignment.TopCenter
        Alignments.bottom -> Alignment.BottomCenter
        else -> Alignment.Center
    }

    // Fades from or to alpha 0.
    @JvmStatic fun fadeIn(spec: TweenSpec, mask: Int): EnterTransition = EnterTransitionImpl(TransitionData(Fade(0f, spec), null, null, null, null, 0))
    /**
     * mask is ignored here and in fadeIn, so the passed spec and alpha 0 are always used, whereas
     * Compose's default-argument call puts its own default spring in place of a spec whose mask
     * bit is set.
     */
    @JvmStatic fun fadeOut(spec: TweenSpec, mask: Int): ExitTransition = ExitTransitionImpl(TransitionData(Fade(0f, spec), null, null, null, null, 0))
}

// x in the high 32 bits and y in the low 32 bits, as float bits (Compose's packing).
data class Offset(@JvmField val packed: Long)

object OffsetConverters {
    @JvmField val visibilityThreshold = ComposeOffset(0.5f, 0.5f).packedValue
    @JvmField val vectorConverter = ComposeOffset.VectorConverter
}

class AnimatedValue(initial: Offset, converter: TwoWayConverter<ComposeOffset, AnimationVector2D>, threshold: Offset, mask: Int) {
    private val animatable = Animatable(ComposeOffset(initial.packed), converter, ComposeOffset(threshold.packed))
    @JvmField val animationState = AnimatedState(animatable)

    suspend fun animateTo(target: Offset) {
        animatable.animateTo(ComposeOffset(target.packed))
    }
}

class AnimatedState(private val animatable: Animatable<ComposeOffset, AnimationVector2D>) {
    val value get() = Offset(animatable.value.packedValue)
}
