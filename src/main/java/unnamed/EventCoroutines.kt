/*
 * Runs single screen events as restartable suspend lambdas. create copies the lambda for a new
 * completion, keeping the same activity and event. invokeSuspend rethrows a failed resume before
 * it dispatches the event.
 */
package unnamed

import com.lantatra.removebg.ui.home.HomeActivity
import com.lantatra.removebg.ui.onboard.OnboardActivity
import kotlin.coroutines.Continuation

// Handles one HomeActivity event: a completed purchase goes to ComposeContentLambda opcode 4.
class HomeEventCoroutine(val activity: HomeActivity, val event: PendingEvent, completion: Continuation<*>?) :
    SuspendLambda(2, completion) {
    override fun create(value: Any?, completion: Continuation<*>) = HomeEventCoroutine(activity, event, completion)

    override fun invokeSuspend(result: Any?): Any? {
        ResultUtils.throwOnFailure(result)
        // Any other event type is ignored, and the coroutine finishes with Unit.
        if (event is HomePurchaseCompleted) ComposeContentLambda(activity, event.product, 4).invoke(null, null, null)
        return Unit
    }
}

// Handles one OnboardActivity event by handing it to ActionCoroutine tag 10.
class OnboardEventCoroutine(val activity: OnboardActivity, val event: PendingEvent, completion: Continuation<*>?) :
    SuspendLambda(2, completion) {
    override fun create(value: Any?, completion: Continuation<*>) = OnboardEventCoroutine(activity, event, completion)

    override fun invokeSuspend(result: Any?): Any? {
        ResultUtils.throwOnFailure(result)
        // This coroutine is passed as the continuation, and whatever ActionCoroutine returns
        // becomes its own result.
        return ActionCoroutine(activity, null, 10).invoke(event, this)
    }
}
