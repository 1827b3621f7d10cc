// Stand-in for Compose runtime helpers: composition locals, snapshot state, effects, node updaters, remembered lambdas.
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.CoroutineContext

interface CompositionLocalMap

data class ValueHolder(val value: Any?)

class OwnershipToken

class ProvidedLocal(val local: LocalDefinition, val value: Any?, val canOverride: Boolean)

open class LocalDefinition(private val defaultValue: Any?) {
    // An equal value keeps the previous holder.
    fun updatedHolder(provided: ProvidedLocal, previous: ValueHolder?) =
        previous?.takeIf { it.value == provided.value } ?: ValueHolder(provided.value)

    infix fun provides(value: Any?) = ProvidedLocal(this, value, true)

    /**
     * A local provided with null reads as defaultValue here, whereas Compose returns the provided
     * null and uses the default only when no provider exists.
     */
    fun current(composer: ComposeContext): Any? =
        (composer as ComposeContextImpl).currentLocalScope().node[this]?.value ?: defaultValue
}

// Persistent: putValue returns a new map; equality is structural.
data class LocalValueMap(val node: Map<LocalDefinition, ValueHolder>) : CompositionLocalMap {
    val size get() = node.size
    fun containsKey(local: LocalDefinition) = local in node
    fun putValue(local: LocalDefinition, holder: ValueHolder) = LocalValueMap(node + (local to holder))

    companion object {
        val EMPTY = LocalValueMap(emptyMap())
    }
}

class LocalValueMapBuilder {
    var ownership: OwnershipToken? = null
    var node: Map<LocalDefinition, ValueHolder> = emptyMap()
    var size = 0
    var map = LocalValueMap.EMPTY
    private val added = LinkedHashMap<LocalDefinition, ValueHolder>()

    fun putAll(values: LocalValueMap) = added.putAll(values.node)

    // Nothing new keeps the original map instance.
    fun build() = if (added.all { node[it.key] == it.value }) map else LocalValueMap(node + added)
}

object ProviderResolution {
    // A local that may not override is left out when the parent already provides it.
    fun resolveProviders(values: Array<ProvidedLocal>, parent: LocalValueMap, previous: LocalValueMap) = LocalValueMap(
        values.filter { it.canOverride || !parent.containsKey(it.local) }
            .associate { it.local to it.local.updatedHolder(it, previous.node[it.local]) }
    )
}

// The content colour.
object ThemeLocals {
    val local = LocalDefinition(0xFF000000L)
}

object LocalDefaults {
    val standard = 0xFF1C1B1FL
}

interface State<T> {
    val value: T
}

interface MutableState<T> : State<T> {
    override var value: T
}

typealias TextState = MutableState<String>

// Reads inside a restart scope register it; a changed write invalidates the registered scopes.
class SnapshotValue<T>(initial: T) : MutableState<T> {
    private val readers = CopyOnWriteArraySet<RestartScope>()
    private var current = initial

    override var value: T
        get() {
            activeComposer.get()?.currentScope()?.let(readers::add)
            return current
        }
        set(v) {
            // The new value is visible at once and readers are invalidated on the writing thread;
            // unlike Compose snapshot state, no snapshot isolates the write or applies it later.
            if (v != current) {
                current = v
                readers.forEach { it.invalidate() }
            }
        }
}

object DerivedStates {
    /**
     * Runs calculation again on every read of value, unlike Compose's derivedStateOf, which caches
     * the result until a state it read changes.
     */
    @JvmStatic fun <T> derivedStateOf(calculation: () -> T): State<T> = object : State<T> {
        override val value get() = calculation()
    }
}

class CompositionScope(override val coroutineContext: CoroutineContext) : CoroutineScope, Forgettable {
    override fun forget() = coroutineContext.cancel()
}

@Suppress("UNCHECKED_CAST")
object Effects {
    // Launched on first composition and again when key changes; the previous job is cancelled.
    @JvmStatic fun launchedEffect(composer: ComposerImpl, key: Any?, block: Function2<*, *, *>) {
        val keyChanged = composer.changed(key)
        if (composer.rememberedValue() === ComposerMarkers.EMPTY || keyChanged) {
            val job = CoroutineScope(composer.effectContext).launch { (block as suspend CoroutineScope.() -> Unit)(this) }
            composer.updateRememberedValue(Forgettable { job.cancel() })
        }
    }

    @JvmStatic fun createCompositionCoroutineScope(context: CoroutineContext, composer: ComposerImpl): Any =
        CompositionScope(composer.effectContext + context + SupervisorJob(composer.effectContext[Job]))

    // Runs the effect on first composition and when key changes; its result is disposed when it leaves.
    @JvmStatic fun disposableEffect(key: Any?, effect: Function1<*, *>, composer: ComposerImpl) {
        val keyChanged = composer.changed(key)
        if (composer.rememberedValue() === ComposerMarkers.EMPTY || keyChanged) {
            val result = (effect as (DisposableEffectScope) -> DisposableEffectResult)(DisposableEffectScope())
            composer.updateRememberedValue(Forgettable { result.dispose() })
        }
    }
}

object FrameClock {
    /**
     * Calls onFrame at once on the calling thread with the current System.nanoTime and ignores
     * continuation, whereas Compose's withFrameNanos suspends until the next frame.
     */
    @Suppress("UNCHECKED_CAST")
    fun withFrame(onFrame: Function1<*, *>, continuation: Any?): Any? = (onFrame as (Long) -> Any?)(System.nanoTime())
}

object RuntimeHelpers {
    /**
     * Returns modifier only cast, without the expansion of composed modifiers that Compose's
     * materializeModifier performs.
     */
    @JvmStatic fun materializeModifier(composer: ComposeContext, modifier: UiModifier) = modifier as Modifier
    @JvmStatic fun alpha(modifier: UiModifier, alpha: Float) = modifier.plus(Alpha(alpha))
    @JvmStatic fun <T> mutableStateOf(value: T) = SnapshotValue(value)

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> rememberUpdatedState(value: T, composer: ComposerImpl): MutableState<T> {
        val r = composer.rememberedValue()
        val s = if (r === ComposerMarkers.EMPTY) SnapshotValue(value).also(composer::updateRememberedValue) else r as SnapshotValue<T>
        s.value = value
        return s
    }

    @JvmStatic fun frameClockOf(context: Any?) = FrameClock
}

// Invoked, it runs its latest block inside its own restart scope; a new block forces the body to run.
@Suppress("UNCHECKED_CAST")
class ComposableLambda internal constructor(private val key: Int, internal var block: Any) :
    (ComposeContext, Int) -> Unit, (Any?, ComposeContext, Int) -> Unit {
    internal var stale = false

    override fun invoke(composer: ComposeContext, changed: Int) = invoke(null, composer, changed)

    override fun invoke(scope: Any?, composer: ComposeContext, changed: Int) {
        val impl = composer as ComposeContextImpl
        impl.startRestartGroup(key)
        val flags = if (stale) changed or 1 else changed
        stale = false
        when (val b = block) {
            is Function3<*, *, *, *> -> (b as (Any?, ComposeContext, Int) -> Any?)(scope, impl, flags)
            else -> (b as (ComposeContext, Int) -> Any?)(impl, flags)
        }
        impl.endRestartGroup()?.updateBlock = { c, _ -> invoke(scope, c, changed or 1) }
    }
}

object ComposableLambdas {
    @JvmStatic fun rememberComposableLambda(key: Int, lambda: Any, composer: ComposerImpl): Any =
        ComposeSupport.rememberLambda(key, lambda, composer)
}

object NodeSetters {
    @JvmField val constructor: () -> UiNode = { UiNode() }
    @JvmField val setMeasurePolicy: (UiNode, MeasurePolicy) -> Unit = { n, p -> n.policy = p }
    @JvmField val setLocalMap: (UiNode, CompositionLocalMap) -> Unit = { n, m -> n.locals = m }
    @JvmField val setKeyHash: (UiNode, Int) -> Unit = { n, h -> n.keyHash = h }
    @JvmField val onKeyHashSet: (UiNode) -> Unit = { it.initialized = true }
    @JvmField val setModifier: (UiNode, UiModifier) -> Unit = { n, m -> n.modifier = m }
}

object NodeUpdaters {
    @JvmField val nodeFactory = NodeSetters.constructor
    @JvmField val setMeasurePolicy = NodeSetters.setMeasurePolicy
    @JvmField val setCompositionLocals = NodeSetters.setLocalMap
    @JvmField val setCompositeKeyHash = NodeSetters.setKeyHash
    @JvmField val nodeInit = NodeSetters.onKeyHashSet
    @JvmField val setModifier = NodeSetters.setModifier
}

object UiNodes {
    // Sets the current node's property only when inserting or when the value changed.
    fun <T> update(composer: ComposeContext, value: T, setter: (UiNode, T) -> Unit) {
        val impl = composer as ComposeContextImpl
        if (impl.rememberedValue() != value || impl.inserting) {
            impl.updateRememberedValue(value)
            setter(impl.currentNode as UiNode, value)
        }
    }

    // Runs init on a node just created.
    fun applyKeyHash(composer: ComposeContext, init: (UiNode) -> Unit) {
        val impl = composer as ComposeContextImpl
        if (impl.inserting) init(impl.currentNode as UiNode)
    }

    // Bit 0x20 of defaults means alpha was not given (1).
    fun image(
        painter: UiPainter, contentDescription: String?, modifier: UiModifier?, alignment: Any?, contentScale: Any?,
        alpha: Float, composer: ComposeContext, changed: Int, defaults: Int
    ) {
        val a = if ((defaults and 0x20) != 0) 1f else alpha
        (composer as ComposeContextImpl).emit(ImageLeaf(painter.resId), if (a == 1f) modifier else (modifier ?: Modifier).plus(Alpha(a)))
    }
}

object KeyHashes {
    fun setKeyHash(hash: Int, composer: ComposeContext, setter: (UiNode, Int) -> Unit, initComposer: ComposeContext, init: (UiNode) -> Unit) {
        UiNodes.update(composer, hash, setter)
        UiNodes.applyKeyHash(initComposer, init)
    }
}

object Outlines {
    @JvmStatic fun updateKeyHashAndInit(hash: Int, composer: ComposerImpl, setter: (UiNode, Int) -> Unit, initComposer: ComposerImpl, init: (UiNode) -> Unit) =
        KeyHashes.setKeyHash(hash, composer, setter, initComposer, init)

    @JvmStatic fun stringBuilderOf(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)
}

object ComposeSupport {
    @JvmStatic fun <T> set(composer: ComposerImpl, value: T, setter: (UiNode, T) -> Unit) = UiNodes.update(composer, value, setter)
    @JvmStatic fun init(composer: ComposerImpl, init: (UiNode) -> Unit) = UiNodes.applyKeyHash(composer, init)

    // Remembered in one slot, so the lambda keeps its identity; it takes the latest block.
    fun rememberLambda(key: Int, block: Any, composer: ComposeContext): ComposableLambda {
        val impl = composer as ComposeContextImpl
        val r = impl.rememberedValue()
        if (r === ComposerMarkers.EMPTY) return ComposableLambda(key, block).also(impl::updateRememberedValue)
        return (r as ComposableLambda).also { if (it.block !== block) { it.block = block; it.stale = true } }
    }

    fun border(modifier: UiModifier, width: Float, color: Long, shape: UiShape) = modifier.plus(Border(width, color, shape))

    // No delay is passed; a missing easing is the default one.
    @JvmStatic fun tween(durationMillis: Int, mask: Int, easing: Easing?) = TweenSpec(durationMillis, 0, easing ?: Easings.defaultEasing)

    // Mask bits 0 and 1: damping ratio (1) and stiffness (1500) not given.
    @JvmStatic fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: IntSize?, mask: Int) = SpringSpec(
        if ((mask and 1) != 0) 1f else dampingRatio, if ((mask and 2) != 0) 1500f else stiffness, visibilityThreshold
    )
}
