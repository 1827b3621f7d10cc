/*
 * Bundles many unrelated actions into one coroutine body class, chosen by a byte tag: preference
 * writes, billing queries, job replacement, state-flow updates, activity navigation, an in-app
 * review request and entry-map edits on a message builder. Each instance holds a tag, a captured
 * value and a receiver. create copies an instance onto a new completion, and for some tags it
 * takes the first argument of invoke as the new receiver. invoke calls create and then runs
 * invokeSuspend once with Unit, so each branch either returns its result directly or throws.
 */
package unnamed

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewException
import com.lantatra.removebg.App
import com.lantatra.removebg.R
import com.lantatra.removebg.navigation.NavigationData
import com.lantatra.removebg.navigation.screens.HomeScreens
import com.lantatra.removebg.ui.home.HomeActivity
import com.lantatra.removebg.ui.onboard.OnboardActivity
import com.lantatra.removebg.ui.splash.SplashActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import java.util.Collections
import java.util.Locale

class ActionCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Picks the branch in both create and invokeSuspend; create maps any value it does not list to
     * 18, which runs the final branch.
     */
    val tag: Byte
    /**
     * Captured argument whose type depends on the tag: a string, list, callback, runner, view
     * model, activity, event, key set, key or entry.
     */
    val value: Any?
    var receiver: Any? = null

    /**
     * Used only for tag 8, pairing a nullable image path with the HomeViewModel that acts on the
     * outcome.
     */
    constructor(value: String?, receiver: HomeViewModel, completion: Continuation<*>?) : super(2, completion) {
        this.tag = 8
        this.value = value
        this.receiver = receiver
    }

    /**
     * Receiver-first form, used by the tags whose receiver is fixed when the coroutine is built
     * rather than passed in through invoke.
     */
    constructor(receiver: Any?, value: Any?, completion: Continuation<*>?, tag: Byte) : super(2, completion) {
        this.tag = tag
        this.receiver = receiver
        this.value = value
    }

    /**
     * Leaves receiver null; for the tags built through this form, create fills receiver from the
     * argument given to invoke.
     */
    constructor(value: Any?, completion: Continuation<*>?, tag: Byte) : super(2, completion) {
        this.tag = tag
        this.value = value
    }

    /**
     * Returns a fresh instance with the same tag and captured value, bound to completion. Tags 0,
     * 1, 2, 5, 7, 11 and 13 copy this receiver, and tag 8 uses its dedicated constructor. Every
     * other tag sets receiver to value, which is the first argument of invoke. For example,
     * invoke(event, cont) on a tag 12 instance yields a copy whose receiver is event, and
     * invokeSuspend then reads it as the StateEvent.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val captured = this.value
        when (tag) {
            0.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 0)
            }
            1.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 1)
            }
            2.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 2)
            }
            3.toByte() -> {
                return ActionCoroutine(captured, completion, 3).also { function -> function.receiver = value }
            }
            4.toByte() -> {
                return ActionCoroutine(captured, completion, 4).also { function -> function.receiver = value }
            }
            5.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 5)
            }
            6.toByte() -> {
                return ActionCoroutine(captured, completion, 6).also { function -> function.receiver = value }
            }
            7.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 7)
            }
            8.toByte() -> {
                // Casts back to the exact types the tag 8 constructor takes.
                return ActionCoroutine(captured as String?, receiver as HomeViewModel, completion)
            }
            9.toByte() -> {
                return ActionCoroutine(captured, completion, 9).also { function -> function.receiver = value }
            }
            10.toByte() -> {
                return ActionCoroutine(captured, completion, 10).also { function -> function.receiver = value }
            }
            11.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 11)
            }
            12.toByte() -> {
                return ActionCoroutine(captured, completion, 12).also { function -> function.receiver = value }
            }
            13.toByte() -> {
                return ActionCoroutine(receiver, captured, completion, 13)
            }
            14.toByte() -> {
                return ActionCoroutine(captured, completion, 14).also { function -> function.receiver = value }
            }
            15.toByte() -> {
                return ActionCoroutine(captured, completion, 15).also { function -> function.receiver = value }
            }
            16.toByte() -> {
                return ActionCoroutine(captured, completion, 16).also { function -> function.receiver = value }
            }
            17.toByte() -> {
                return ActionCoroutine(captured, completion, 17).also { function -> function.receiver = value }
            }
            else -> {
                // Any tag not matched above becomes 18 in the copy, so the copy always runs the
                // last branch of invokeSuspend.
                return ActionCoroutine(captured, completion, 18).also { function -> function.receiver = value }
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Runs a fresh copy rather than this instance, so the fields of the original stay
        // untouched; Unit stands in for the resumed result.
        return (create(p1, p2 as Continuation<*>) as ActionCoroutine).invokeSuspend(Unit)
    }

    /**
     * Most branches pass result to throwOnFailure first, so a failed resume rethrows before any
     * work. Tags 6, 10, 12 and 16 perform their casts before that check, so a wrong type fails
     * first.
     */
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    override fun invokeSuspend(result: Any?): Any? {
        when (tag) {
            0.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val repository = (receiver as App).preferencesRepository
                // A null id falls back to the empty string, so the key is written on every run.
                val appInstanceId = (value as String?) ?: ""
                val preferences = repository as PreferencesRepositoryImpl
                val editor = preferences.editor()
                editor.putString("appInstanceId", appInstanceId)
                editor.commit()
                return Unit
            }
            1.toByte() -> {
                ResultUtils.throwOnFailure(result)
                (receiver as PurchasesCallback).invoke((value as ArrayList<*>).toList())
                return Unit
            }
            2.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val manager = receiver as BillingManager
                val client = manager.billingClient
                // With no billing client, nothing is queried and the callback is never reached
                // from this branch.
                if (client != null) {
                    val paramsBuilder = PurchasesQueryParamsBuilder(0)
                    // Restricts the query to subscription purchases.
                    paramsBuilder.productType = "subs"
                    val params = paramsBuilder.build()
                    val callback = value as PurchasesCallback
                    // Results arrive asynchronously through the listener built from the manager
                    // and the callback, after this branch has already returned.
                    client.queryPurchasesAsync(params, ListenerLambda(manager, callback, 1))
                }
                return Unit
            }
            3.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val scope = receiver as CoroutineScope
                val runner = value as JobRunner
                // Takes the previous job out of the runner and hands it to the new coroutine; the
                // slot stays null until the new job is published below.
                val previous = runner.currentJob.getAndSet(null) as Job?
                val currentJob = runner.currentJob
                val job = scope.launch(block = JobCoroutine(previous, runner, null, 2) as suspend CoroutineScope.() -> Unit)
                // Publish the new job unless another one was stored in the meantime
                var published = true
                // compareAndSet from null succeeds only while the slot is still empty. If another
                // caller stores a job first, the loop stops and the branch returns false, while
                // the job launched here keeps running without being stored in the slot.
                while (!currentJob.compareAndSet(null, job)) {
                    if (currentJob.get() != null) {
                        published = false
                        break
                    }
                }
                return published
            }
            4.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val current = receiver as VersionedValue
                // True only when the current value is a VersionedEntry whose version does not
                // exceed the incoming one. Current 3 against incoming 5 gives true, 7 against 5
                // gives false, and any value that is not an entry gives false.
                return if (current !is VersionedEntry || current.version > (value as VersionedValue).version) false else true
            }
            5.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val source = receiver as TextEditState
                val text = source.text
                val state = value as ObservableValue
                // Replaces the state only when the text differs, so an identical value is never
                // written. The selection collapses to the end of the text: for five characters the
                // range is 5..5.
                if (text != (state.value as TextFieldContent).annotated.text) {
                    val current = state.value as TextFieldContent
                    val newText = source.text
                    val length = newText.length
                    state.value = TextFieldContent.copyState(current, newText, TextRanges.range(length, length), 4)
                }
                return Unit
            }
            6.toByte() -> {
                val viewModel = value as EditorViewModel
                val uiState = viewModel.uiState
                val context = viewModel.context
                val saveResult = receiver as SaveResult
                ResultUtils.throwOnFailure(result)
                // The save result must be ProjectSaved or ProjectSaveFailed; any other result
                // throws NoWhenBranchMatchedException.
                if (saveResult is ProjectSaved) {
                    val message = context.getString(R.string.editor_project_saved_successfully)
                    EditorViewModel.showMessage(MessageType.Success, message)
                    // Rereads and retries until compareAndSet lands without a concurrent change in
                    // between, copying the saved project id into the new state.
                    do {
                        val current = uiState.value
                        val projectId = saveResult.projectId
                    } while (!uiState.compareAndSet(current,
                            EditorUiState.copyState(current as EditorUiState, projectId, null, null, null, false, false, null, null, null, null, 0.0f,
                            null, false, 131005)))
                } else {
                    if (saveResult !is ProjectSaveFailed) {
                        throw NoWhenBranchMatchedException()
                    }
                    val message = context.getString(R.string.an_error_occurred_message)
                    EditorViewModel.showMessage(MessageType.Error, message)
                    // The same retry loop runs on failure, but no project id is passed to the
                    // copy.
                    do {
                        val current = uiState.value
                    } while (!uiState.compareAndSet(current,
                            EditorUiState.copyState(current as EditorUiState, null, null, null, null, false, false, null, null, null, null, 0.0f,
                            null, false, 131007)))
                }
                return Unit
            }
            7.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val activity = receiver as HomeActivity
                val event = value as PendingEvent
                // Handles the event in a new coroutine on the activity's lifecycle scope, so this
                // branch returns before that work runs, and the work is cancelled with the
                // lifecycle.
                activity.lifecycleScope.launch(block = HomeEventCoroutine(activity, event, null) as suspend CoroutineScope.() -> Unit)
                return Unit
            }
            8.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val imagePath = value as String?
                val viewModel = receiver as HomeViewModel
                // A path emits navigation to the pre-editor screen; a null path posts an error
                // message instead.
                if (imagePath != null) {
                    val navigation = viewModel.navigationEvents
                    val editor = HomeScreens.PreEditor(imagePath)
                    // tryEmit does not suspend, and its result is not checked here.
                    navigation.tryEmit(NavigationData(editor))
                } else {
                    val message = viewModel.app.getString(R.string.an_error_occurred_message)
                    MessageCenter.post(AppMessage(MessageType.Error, message))
                }
                return Unit
            }
            9.toByte() -> {
                ResultUtils.throwOnFailure(result)
                receiver as CoroutineScope
                throw NullPointerException()
            }
            10.toByte() -> {
                val activity = value as OnboardActivity
                val event = receiver as OnboardEvent
                ResultUtils.throwOnFailure(result)
                // The event must be navigate-home or request-review; any other event throws.
                if (event == OnboardNavigateHome) {
                    activity.startActivity(Intent(activity, HomeActivity::class.java))
                    // Finishing the activity removes onboarding, so back navigation does not
                    // return to it.
                    activity.finish()
                } else {
                    if (event != OnboardRequestReview) {
                        throw NoWhenBranchMatchedException()
                    }
                    val applicationContext = activity.applicationContext
                    // Falls back to the activity itself when the application context is null.
                    val context = applicationContext ?: activity
                    val args = arrayOfNulls<Any>(1)
                    val reviewClient = ReviewServiceClient(context)
                    val manager = InAppReviewManager()
                    manager.handler = Handler(Looper.getMainLooper())
                    manager.client = reviewClient
                    val client = manager.client as ReviewServiceClient
                    args[0] = client.packageName
                    val logger = ReviewServiceClient.logger
                    logger.info("requestInAppReview (%s)", *args)
                    val connection = client.serviceConnection
                    val task: Task<Any?>
                    // Without a service connection, the task fails at once with a ReviewException
                    // for code -1. With a connection, the request is posted to the connection's
                    // handler and the task completes later through the shared completion source.
                    if (connection == null) {
                        val emptyArgs = arrayOfNulls<Any>(0)
                        // Writes the log line only when the PlayCore tag allows error level.
                        if (Log.isLoggable("PlayCore", Log.ERROR)) {
                            Log.e("PlayCore",
                                    ReviewLogger.format(logger.tag,
                                    "Play Store app is either not installed or not the official version", *emptyArgs))
                        }
                        val errorCode = -1
                        val messages = ReviewErrorCodes.messages
                        // If the code has no entry in the messages table, the detail text is
                        // empty.
                        val message = String.format(Locale.getDefault(), "Review Error(%d): %s", errorCode,
                                if (messages.containsKey(errorCode))
                                    (messages[errorCode] as String?) +
                                    " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#" +
                                    (ReviewErrorCodes.anchors[errorCode] as String?) + ")"
                                else "")
                        val status = Status(-1, message, null)
                        // Only the status code is passed into the exception; the formatted message
                        // stays on the Status object.
                        task = Tasks.forException<Any?>(ReviewException(status.statusCode))
                    } else {
                        val source = TaskCompletionSource<Any?>()
                        val request = RequestReviewFlowTask(client, source, source)
                        val runnable = ServiceTaskRunnable(connection, source, source, request)
                        connection.handler().post(runnable)
                        task = source.task
                    }
                    // Both the failed task and the pending task report through the same listener,
                    // built from the manager and the activity.
                    task.addOnCompleteListener(ListenerLambda(manager, activity, 26))
                }
                return Unit
            }
            11.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val activity = receiver as OnboardActivity
                val event = value as PendingEvent
                // Mirrors tag 7 for onboarding: the event is handled in a coroutine bound to this
                // activity's lifecycle.
                activity.lifecycleScope.launch(block = OnboardEventCoroutine(activity, event, null) as suspend CoroutineScope.() -> Unit)
                return Unit
            }
            12.toByte() -> {
                val state = (value as ScreenViewModel).state
                val event = receiver as StateEvent
                ResultUtils.throwOnFailure(result)
                // A FlagEvent stores its flag, and a StatusEvent stores whether its status is
                // Primary. Any other event leaves the state unchanged. Both updates retry
                // compareAndSet until they land.
                if (event is FlagEvent) {
                    val flag = event.flag
                    do {
                        val current = state.value
                    } while (!state.compareAndSet(current, ScreenState.copyState(current as ScreenState, null, null, null, null, 0, false, flag, 191)))
                } else if (event is StatusEvent) {
                    val status = event.status
                    do {
                        val current = state.value
                    } while (!state.compareAndSet(current,
                            ScreenState.copyState(current as ScreenState, null, null, null, null, 0, status == EventStatus.Primary, false,
                            223)))
                }
                return Unit
            }
            13.toByte() -> {
                ResultUtils.throwOnFailure(result)
                val callback = receiver as (Any?) -> Any?
                val packed = ((value as ObservableValue).value as PackedState).packed
                // Wraps the packed field of the current state and passes it to the callback; the
                // callback's return value is discarded.
                callback.invoke(PackedValue(packed))
                return Unit
            }
            14.toByte() -> {
                ResultUtils.throwOnFailure(result)
                // Runs the block on the scope's dispatcher and blocks the calling thread until it is done
                val interceptor = (receiver as CoroutineScope).coroutineContext[ContinuationInterceptor]!!
                // The interceptor taken from the scope drives both the launched block and the
                // blocking wait below, so both run on the scope's dispatcher.
                var outcome: Any? = interceptor
                val deferred = CompletableDeferred<Any?>()
                val block = value as Function2<*, *, *>
                GlobalScope.launch(interceptor, CoroutineStart.UNDISPATCHED,
                        CompleteDeferredCoroutine(deferred, block, null, 26) as suspend CoroutineScope.() -> Unit)
                while (!deferred.isCompleted) {
                    try {
                        // Blocks until the deferred completes. An InterruptedException retries the
                        // wait, and the first value returned ends the branch.
                        outcome = runBlocking(interceptor, AwaitDeferredCoroutine(deferred, null, 16) as suspend CoroutineScope.() -> Any?)
                    } catch (e: InterruptedException) {
                        continue
                    }
                    return outcome
                }
                // Reached only when the deferred had completed before any wait. getCompleted then
                // reads its value directly and rethrows if it completed with an exception.
                outcome = deferred.getCompleted()
                return outcome
            }
            15.toByte() -> {
                ResultUtils.throwOnFailure(result)
                // True when any of the requested keys is missing from the stored preferences
                val names = (receiver as PreferencesSnapshot).asMap().keys.map { it.name }
                val keys = value as Set<String>
                var missing = true
                // The ALL set is compared by identity and always counts as missing. Otherwise an
                // empty key set gives false, and keys {a, b} against stored names {a} give true.
                if (keys !== KeySets.ALL) {
                    missing = keys.any { !names.contains(it) }
                }
                return missing
            }
            16.toByte() -> {
                val activity = value as SplashActivity
                val destination = receiver as SplashDestination
                ResultUtils.throwOnFailure(result)
                // The destination must be home or onboarding, and both paths finish the splash
                // activity; any other value throws.
                if (destination == SplashOpenHome) {
                    activity.startActivity(Intent(activity, HomeActivity::class.java))
                    activity.finish()
                } else {
                    if (destination != SplashOpenOnboard) {
                        throw NoWhenBranchMatchedException()
                    }
                    activity.startActivity(Intent(activity, OnboardActivity::class.java))
                    activity.finish()
                }
                return Unit
            }
            17.toByte() -> {
                ResultUtils.throwOnFailure(result)
                // Works on a builder made from the receiver message, calling copyOnWrite before
                // the mutable map is changed.
                val builder: MessageBuilder = (receiver as EntryMapMessage).toBuilder() as EntryMapMessageBuilder
                Collections.unmodifiableMap((builder.instance as EntryMapMessage).getEntryMap())
                val key = value as String
                builder.copyOnWrite()
                (builder.instance as EntryMapMessage).getMutableEntryMap().remove(key)
                return builder.build() as EntryMapMessage
            }
            else -> {
                ResultUtils.throwOnFailure(result)
                val builder: MessageBuilder = (receiver as EntryMapMessage).toBuilder() as EntryMapMessageBuilder
                Collections.unmodifiableMap((builder.instance as EntryMapMessage).getEntryMap())
                val entry = value as EntryMessage
                val key: String = entry.getKey()
                builder.copyOnWrite()
                (builder.instance as EntryMapMessage).getMutableEntryMap().put(key, entry)
                return builder.build() as EntryMapMessage
            }
        }
    }
}
