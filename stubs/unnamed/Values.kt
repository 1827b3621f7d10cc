// Stand-in for kotlinx.serialization, kotlin.Lazy and stdlib helpers under the names the unnamed files call.
package unnamed

class ValueDescriptor(val serialName: String, private val nullable: Boolean = false) {
    fun isNullable() = nullable
}

interface ValueSerializer {
    val descriptor: ValueDescriptor
}

class NullableValueSerializer(val inner: ValueSerializer) : ValueSerializer {
    override val descriptor = ValueDescriptor(inner.descriptor.serialName + "?", true)
}

/**
 * tag is ignored and the descriptor lists no elements, unlike kotlinx.serialization's Pair
 * serializer, whose descriptor declares first and second.
 */
class DualSerializer(val first: ValueSerializer, val second: ValueSerializer, tag: Int) : ValueSerializer {
    override val descriptor = ValueDescriptor("kotlin.Pair")
}

open class Element

class ElementList(val items: List<Element>) : Element()

open class EntryValue

enum class ThreadSafetyMode(val mode: LazyThreadSafetyMode) { DEFAULT(LazyThreadSafetyMode.SYNCHRONIZED) }

class LazyValue(mode: ThreadSafetyMode, initializer: () -> Any?) : Lazy<Any?> by lazy(mode.mode, initializer)

class FilterStatus(val flags: Set<String>)

object FilterFlags {
    const val primary = "primary"
    const val secondary = "secondary"
}

object FilterStates {
    const val enabled = "enabled"
}

object ListHelpers {
    fun <T> listOfItems(vararg items: T): List<T> = items.asList()
}

object Lists {
    @JvmStatic
    fun listOf(vararg items: Any?): List<Any?> = items.asList()
}

object Maps {
    @JvmStatic
    fun mapOf(vararg pairs: Pair<Any?, Any?>): Map<Any?, Any?> = kotlin.collections.mapOf(*pairs)
}

object Booleans {
    @JvmStatic
    fun isTrue(value: Boolean?) = value == true
}
