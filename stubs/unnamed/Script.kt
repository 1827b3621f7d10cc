// Stand-in for a script interpreter's runtime values, callables and argument checks.
package unnamed

import java.util.TreeMap

abstract class ScriptValue {
    open fun asBoolean() = true
}

class NumberValue(val value: Double) : ScriptValue() {
    override fun asBoolean() = value != 0.0 && !value.isNaN()
}

class FailureValue : ScriptValue() {
    override fun asBoolean() = false
}

// A sparse array: indices without an element are holes.
class ArrayValue : ScriptValue() {
    private val elements = TreeMap<Int, ScriptValue>()
    private var length = 0

    fun length() = length
    fun has(index: Int) = elements.containsKey(index)
    fun elementAt(index: Int): ScriptValue? = elements[index]
    fun indexIterator(): Iterator<Int> = (0 until length).iterator()

    fun put(index: Int, value: ScriptValue) {
        elements[index] = value
        if (index >= length) length = index + 1
    }
}

abstract class MethodValue : ScriptValue() {
    abstract fun call(context: InterpreterContext, args: List<ScriptValue?>): ScriptValue?
}

fun interface CallbackFunction {
    fun call(context: InterpreterContext, args: List<ScriptValue?>): ScriptValue
}

fun interface Evaluator {
    fun evaluate(context: InterpreterContext, value: ScriptValue): ScriptValue?
}

class InterpreterContext(val evaluator: Any)

object ArgumentChecks {
    fun requireAtLeast(name: String, count: Int, args: List<ScriptValue>) {
        if (args.size < count) throw IllegalArgumentException("$name expects at least $count arguments, got ${args.size}")
    }

    fun requireAtMost(name: String, count: Int, args: List<ScriptValue>) {
        if (args.size > count) throw IllegalArgumentException("$name expects at most $count arguments, got ${args.size}")
    }
}
