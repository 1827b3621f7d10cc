// Stand-in for DataStore, protobuf-lite and Compose text-field state internals.
package unnamed

import androidx.compose.ui.text.AnnotatedString

open class VersionedValue(val version: Int)

class VersionedEntry(version: Int) : VersionedValue(version)

class PreferenceKey(val name: String)

class PreferencesSnapshot(private val values: Map<PreferenceKey, Any>) {
    fun asMap(): Map<PreferenceKey, Any> = values
}

object KeySets {
    // Sentinel compared by identity: "every key".
    @JvmField
    val ALL: Set<String> = HashSet()
}

class EntryMessage(private val key: String) {
    fun getKey() = key
}

class EntryMapMessage(entries: Map<String, EntryMessage>) {
    private val entries = LinkedHashMap(entries)
    fun toBuilder(): EntryMapMessageBuilder = EntryMapMessageBuilder(this)
    fun getEntryMap(): Map<String, EntryMessage> = entries
    fun getMutableEntryMap(): MutableMap<String, EntryMessage> = entries
}

// Shares the message until copyOnWrite copies it; build hands the instance out and shares it again.
open class MessageBuilder(@JvmField var instance: EntryMapMessage) {
    private var shared = true

    fun copyOnWrite() {
        if (shared) instance = EntryMapMessage(instance.getEntryMap())
        shared = false
    }

    fun build(): Any {
        shared = true
        return instance
    }
}

class EntryMapMessageBuilder(message: EntryMapMessage) : MessageBuilder(message)

class TextEditState(val text: String)

class ObservableValue(var value: Any?)

class TextFieldContent(val annotated: AnnotatedString, val selection: Long = 0) {
    companion object {
        // Bits of mask mark arguments left at their defaults: 1 keeps the text, 2 the selection.
        fun copyState(current: TextFieldContent, text: String, selection: Long, mask: Int) = TextFieldContent(
            if (mask and 1 != 0) current.annotated else AnnotatedString(text),
            if (mask and 2 != 0) current.selection else selection
        )
    }
}

class PackedState(val packed: Long)

class PackedValue(val packed: Long)
