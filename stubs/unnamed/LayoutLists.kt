// Stand-in for Compose lazy-layout and androidx.collection internals, and Kotlin's failure intrinsics.
package unnamed

import java.util.ConcurrentModificationException

interface MeasuredLayoutItem {
    fun getIndex(): Int
    fun mainAxisSize(): Int
    fun offsetAt(placeableIndex: Int): Long
    fun isVertical(): Boolean
    fun prepareForPlacement()
    fun position(mainAxisOffset: Int, layoutWidth: Int, layoutHeight: Int)
}

interface LayoutItemProvider

// Orders items by ascending index.
class SortComparator(tag: Byte) : Comparator<MeasuredLayoutItem> {
    override fun compare(a: MeasuredLayoutItem, b: MeasuredLayoutItem) = a.getIndex().compareTo(b.getIndex())
}

object ListSorting {
    fun <T> sortWith(list: MutableList<T>, comparator: Comparator<in T>) = list.sortWith(comparator)
}

object EmptyListHolder {
    val EMPTY: List<Nothing> = emptyList()
}

// An int list whose first size entries of content are used.
open class IndexList(@JvmField var content: IntArray, size: Int) {
    var size = size
        protected set

    fun get(index: Int): Int = content[index]
}

class MutableIndexList(capacity: Int) : IndexList(IntArray(capacity), 0) {
    fun add(value: Int) {
        if (size == content.size) content = content.copyOf(maxOf(1, size * 2))
        content[size++] = value
    }
}

object IndexLists {
    val EMPTY = MutableIndexList(0)
}

// Parallel arrays of sorted hashes and their keys, as in SimpleArrayMap.
class HashArrayTable(var hashes: IntArray, var keys: Array<Any?>, val size: Int = hashes.size)

object ArraySearch {
    // Binary search of the first size entries; absent gives -(insertion point + 1).
    fun binarySearch(size: Int, value: Int, array: IntArray): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val v = array[mid]
            if (v < value) low = mid + 1 else if (v > value) high = mid - 1 else return mid
        }
        return low.inv()
    }
}

class ObjectPool(val capacity: Int)

object Failures {
    fun concurrentModification(): Nothing = throw ConcurrentModificationException()
    fun noWhenBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object ArgumentErrors {
    fun fail(message: String): Nothing = Failures.illegalArgument(message)
}

object StateFailures {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object Errors {
    @JvmStatic
    fun noWhenBranchMatched(): Nothing = Failures.noWhenBranchMatched()
}

object FailureReporter {
    fun reportNullValue(message: String): Nothing = throw NullPointerException(message)

    // Reports without throwing: the caller goes on with its own fallback result.
    fun reportIllegalState() = java.util.logging.Logger.getLogger("unnamed")
        .log(java.util.logging.Level.WARNING, "illegal state", IllegalStateException())
}
