// Stand-in for the Kotlin and kotlinx.coroutines internals behind compiled suspend lambdas.
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

typealias ContinuationRef = Continuation<Any?>

object FrameKeys {
    // Context key of an enclosing frame callback.
    val nestedKey = object : CoroutineContext.Key<CoroutineContext.Element> {}
}

object ResultUtils {
    // A resumed result arrives boxed as Result; a failure is rethrown.
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

/** A suspend lambda: invoke(receiver, continuation) runs a fresh copy made by create. */
abstract class SuspendLambda(arity: Int, completion: Continuation<*>?) : Continuation<Any?>, Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    private val completion = completion as Continuation<Any?>?
    private var started = false

    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    open fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation<*>) as SuspendLambda).invokeSuspend(Unit)

    // Re-enters invokeSuspend with the result; once it finishes, the completion gets its value or failure.
    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result)
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (completion != null) completion.resumeWith(outcome) else outcome.getOrThrow()
    }

    // First call starts body with this as its continuation; the resumption after a suspension hands back its result.
    protected fun runBody(result: Any?, body: suspend () -> Any?): Any? {
        val value = if (result is Result<*>) result.getOrThrow() else result
        if (started) return value
        started = true
        return body.startCoroutineUninterceptedOrReturn(this)
    }
}

class JobRunner(val block: suspend () -> Unit) {
    val currentJob = AtomicReference<Job?>()
}

// Cancels and waits for the previous job, then runs the runner's block.
class JobCoroutine(private val previous: Job?, private val runner: JobRunner, completion: Continuation<*>?, tag: Int) :
    SuspendLambda(2, completion) {
    override fun create(value: Any?, completion: Continuation<*>) = JobCoroutine(previous, runner, completion, 2)
    override fun invokeSuspend(result: Any?) = runBody(result) { previous?.cancelAndJoin(); runner.block() }
}

// Runs block (a suspend CoroutineScope.() -> Any?) and completes deferred with its result or failure.
class CompleteDeferredCoroutine(
    private val deferred: CompletableDeferred<Any?>, private val block: Function2<*, *, *>, completion: Continuation<*>?, tag: Int
) : SuspendLambda(2, completion) {
    override fun create(value: Any?, completion: Continuation<*>) = CompleteDeferredCoroutine(deferred, block, completion, 26)

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?) = runBody(result) {
        try {
            deferred.complete(coroutineScope { (block as suspend CoroutineScope.() -> Any?)(this) })
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
        }
    }
}

// Suspends until deferred completes and returns its value.
class AwaitDeferredCoroutine(private val deferred: CompletableDeferred<Any?>, completion: Continuation<*>?, tag: Int) :
    SuspendLambda(2, completion) {
    override fun create(value: Any?, completion: Continuation<*>) = AwaitDeferredCoroutine(deferred, completion, 16)
    override fun invokeSuspend(result: Any?) = runBody(result) { deferred.await() }
}
