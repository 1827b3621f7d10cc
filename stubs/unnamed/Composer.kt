// Stand-in for the Compose runtime's composer and slot table: groups, remembered slots, restart scopes, providers.
@file:JvmName("ComposablesKt")

package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

interface ComposeContext

interface Composer : ComposeContext

interface ComposeContentFunction : Function3<Any?, Any?, Any?, Any?>

class Applier

fun invalidApplier() {
    throw IllegalStateException("Invalid applier")
}

object ComposerMarkers {
    @JvmField val EMPTY: Any = object {
        override fun toString() = "Empty"
    }
}

object ComposerCompanion {
    @JvmField val Empty = ComposerMarkers.EMPTY
}

object GroupKeys {
    val providerKey = "provider"
    val localMapKey = "compositionLocalMap"
    val providerMapsKey = "providers"
}

// A remembered value told when it leaves the composition (its slot or group is dropped, or it is replaced).
fun interface Forgettable {
    fun forget()
}

internal const val NODE_KEY = 125
private val APPLIER = Applier()
internal val activeComposer = ThreadLocal<ComposeContextImpl?>()

class Group internal constructor(val key: Int, val objKey: Any?, val parent: Group?) {
    val slots = ArrayList<Any?>()
    val children = ArrayList<Group>()
    var node: Any? = null
    var scope: RestartScope? = null
    internal val hash: Long = if (parent == null) 0L else parent.hash.rotateLeft(3) xor (objKey?.hashCode() ?: key).toLong()
    val descendants: Sequence<Group> get() = children.asSequence().flatMap { sequenceOf(it) + it.descendants }
}

class RestartScope internal constructor(private val composer: ComposeContextImpl) {
    var updateBlock: ((ComposeContext, Int) -> Unit)? = null
    internal var invalid = false

    fun invalidate() {
        invalid = true
        composer.onInvalidate?.invoke()
    }
}

private class Frame(val group: Group, val inserting: Boolean) {
    var child = 0
    var slot = 0
    var scope: RestartScope? = null
    var forced = false
}

open class ComposeContextImpl(val context: Context? = null) : Composer {
    val root = Group(0, null, null).also { it.scope = RestartScope(this) }
    private val frames = ArrayList<Frame>()
    @JvmField var inserting = false
    @JvmField var applier: Applier? = null
    @JvmField var compoundKeyHash = 0L
    val reusing = false
    var writerHasProvider = false
    var providersInvalid = false
    var providerCache: LocalValueMap? = null
    var groupNodeCount = 0
    val providersInvalidStack = java.util.ArrayDeque<Int>()
    val reader = SlotReader()
    internal var currentNode: Any? = null
    // Called when a state read here changes; the host bumps a real Compose state.
    var onInvalidate: (() -> Unit)? = null
    var effectContext: CoroutineContext = Dispatchers.Unconfined

    // Groups are addressed by their index among the current group's children; the cursor is at currentGroup,
    // and a group not yet entered is read from its first slot.
    inner class SlotReader {
        val currentGroup get() = frames.last().child
        val currentSlot get() = 0
        fun slotAt(group: Int, slot: Int): Any? = frames.last().group.children[group].slots[slot]
        fun groupSlot(group: Int, index: Int) = slotAt(group, index)

        // Steps over the group at the cursor, keeping it, and returns the nodes it holds.
        fun skipGroup(): Int {
            val f = frames.last()
            return nodeCount(f.group.children[f.child++])
        }
    }

    private fun nodeCount(g: Group): Int = if (g.node != null) 1 else g.children.sumOf(::nodeCount)

    private fun sync() {
        val f = frames.lastOrNull()
        inserting = f?.inserting ?: false
        compoundKeyHash = f?.group?.hash ?: 0L
    }

    // Reuses the next group with this key (moving it to the cursor), else inserts a new one there.
    private fun start(key: Int, objKey: Any? = null): Group {
        val f = frames.last()
        val kids = f.group.children
        var i = f.child
        while (i < kids.size && (kids[i].key != key || kids[i].objKey != objKey)) i++
        val found = i < kids.size
        val g = if (found) kids.removeAt(i) else Group(key, objKey, f.group)
        kids.add(f.child++, g)
        frames += Frame(g, f.inserting || !found)
        sync()
        return g
    }

    // Drops what this pass did not visit in the group.
    private fun trim(f: Frame) {
        val g = f.group
        while (g.children.size > f.child) forget(g.children.removeAt(g.children.lastIndex))
        while (g.slots.size > f.slot) (g.slots.removeAt(g.slots.lastIndex) as? Forgettable)?.forget()
    }

    private fun forget(g: Group) {
        g.slots.forEach { (it as? Forgettable)?.forget() }
        g.children.forEach(::forget)
    }

    fun end(isNode: Boolean) {
        trim(frames.removeAt(frames.lastIndex))
        sync()
    }

    fun rememberedValue(): Any? {
        val f = frames.last()
        if (f.slot == f.group.slots.size) f.group.slots.add(ComposerMarkers.EMPTY)
        return f.group.slots[f.slot++]
    }

    fun updateRememberedValue(value: Any?) {
        val old = setSlot(value)
        if (old !== value) (old as? Forgettable)?.forget()
    }

    private fun setSlot(value: Any?): Any? = frames.last().let { it.group.slots.set(it.slot - 1, value) }

    fun advanceSlot() {
        rememberedValue()
    }

    fun updateSlotValue(value: Any?) = updateRememberedValue(value)

    fun changed(value: Any?) = (rememberedValue() != value).also { if (it) setSlot(value) }
    fun changedInstance(value: Any?) = (rememberedValue() !== value).also { if (it) setSlot(value) }
    fun changedInt(value: Int) = changed(value)
    fun changedBoolean(value: Boolean) = changed(value)
    fun changedLong(value: Long) = changed(value)
    fun changedFloat(value: Float) = changed(value)

    fun isSkipping() = !inserting && !providersInvalid && frames.lastOrNull { it.scope != null }?.forced != true
    fun shouldExecute(bit0: Int, changed: Boolean) = changed || bit0 != 0 || !isSkipping()

    // Keeps the rest of the group as it is, re-running only the invalidated scopes inside it.
    fun skipToGroupEnd() {
        val f = frames.last()
        f.child = f.group.children.size
        f.slot = f.group.slots.size
        f.group.children.toList().forEach(::rerunInvalid)
    }

    fun startRestartGroup(key: Int): RestartScope {
        val g = start(key)
        val s = g.scope ?: RestartScope(this).also { g.scope = it }
        frames.last().let { it.scope = s; it.forced = s.invalid }
        s.invalid = false
        return s
    }

    fun endRestartGroup(): RestartScope? = frames.last().scope.also { end(false) }

    fun startReplaceGroup(key: Int) {
        start(key)
    }

    fun startKeyedGroup(key: Int, dataKey: Any?) {
        start(key, dataKey)
    }

    // The data is the group's slot 0; remembered values follow it.
    fun startGroupWithData(objKey: Any?, key: Int, kind: Int, data: Any?) {
        val g = start(key, objKey)
        if (g.slots.isEmpty()) g.slots.add(data) else g.slots[0] = data
        frames.last().slot = 1
    }

    // The group at the cursor (the next provider group) takes the new map.
    fun recordProviderUpdate(map: LocalValueMap) {
        val f = frames.last()
        f.group.children[f.child].slots[0] = map
    }

    fun currentLocalScope(): LocalValueMap = providerCache
        ?: frames.lastOrNull { it.group.objKey === GroupKeys.localMapKey }?.group?.slots?.get(0) as LocalValueMap?
        ?: LocalValueMap.EMPTY

    fun startReusableNode() {
        start(NODE_KEY)
    }

    fun createNode(factory: () -> Any) {
        currentNode = factory()
        frames.last().group.node = currentNode
    }

    fun useNode() {
        currentNode = frames.last().group.node
    }

    internal fun currentScope() = frames.lastOrNull { it.scope != null }?.scope

    // Records one leaf node; content runs inside it and becomes its children.
    fun emit(leaf: Leaf, modifier: UiModifier?, content: (() -> Unit)? = null) {
        start(NODE_KEY).node = leaf
        leaf.modifier = modifier ?: Modifier
        content?.invoke()
        end(true)
    }

    fun string(resId: Int): String = context!!.getString(resId)

    fun compose(content: (ComposeContext, Int) -> Unit) {
        root.scope!!.updateBlock = content
        rerun(root)
    }

    fun recomposeInvalidated() = rerunInvalid(root)

    // Forgets every remembered value (the host leaves the screen).
    fun dispose() {
        forget(root)
        root.children.clear()
        root.slots.clear()
    }

    private fun rerunInvalid(g: Group) {
        if (g.scope?.invalid == true) rerun(g) else g.children.toList().forEach(::rerunInvalid)
    }

    // Runs g's restart block in place: the cursor path from the root down to g is rebuilt, then restored.
    private fun rerun(g: Group) {
        val saved = frames.toList()
        val cache = providerCache
        val invalid = providersInvalid
        val outer = activeComposer.get()
        val outerApplier = applier
        frames.clear()
        providerCache = null
        providersInvalid = false
        applier = APPLIER
        activeComposer.set(this)
        try {
            var p = g
            while (true) {
                val parent = p.parent ?: break
                frames.add(0, Frame(parent, false).also { it.child = parent.children.indexOf(p) })
                p = parent
            }
            val s = g.scope!!
            if (g === root) {
                val f = Frame(root, false).also { it.scope = s; it.forced = s.invalid }
                s.invalid = false
                frames += f
                sync()
                s.updateBlock?.invoke(this, 0)
                trim(f)
            } else {
                sync()
                s.updateBlock?.invoke(this, 1)
            }
        } finally {
            frames.clear()
            frames += saved
            providerCache = cache
            providersInvalid = invalid
            applier = outerApplier
            activeComposer.set(outer)
            sync()
        }
    }
}

class ComposerImpl(context: Context? = null) : ComposeContextImpl(context) {
    fun currentCompositionLocalMap(): CompositionLocalMap = currentLocalScope()
}
