// Stand-in for Play in-app review internals; no Play Store service can be bound here.
package unnamed

import android.content.Context
import android.os.Handler
import android.util.Log
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Locale

interface ReviewServiceConnection {
    fun handler(): Handler
    fun requestReviewFlow(packageName: String): Any?
}

class ReviewLogger(val tag: String) {
    fun info(format: String, vararg args: Any?) {
        if (Log.isLoggable("PlayCore", Log.INFO)) Log.i("PlayCore", format(tag, format, *args))
    }

    companion object {
        @JvmStatic
        fun format(tag: String, message: String, vararg args: Any?) =
            "$tag : " + if (args.isEmpty()) message else String.format(Locale.US, message, *args)
    }
}

class ReviewServiceClient(context: Context) {
    val packageName: String = context.packageName

    // Binding needs the Play Store's review service, which is not installed here.
    val serviceConnection: ReviewServiceConnection? = null

    companion object {
        val logger = ReviewLogger("ReviewService")
    }
}

class InAppReviewManager {
    lateinit var handler: Handler
    var client: Any? = null
}

object ReviewErrorCodes {
    val messages = mapOf(-1 to "The Play Store app is either not installed or not the official version.")
    val anchors = mapOf(-1 to "PLAY_STORE_NOT_FOUND")
}

// Asks the connected service for a review flow; its answer completes result.
class RequestReviewFlowTask(
    private val client: ReviewServiceClient, private val result: TaskCompletionSource<Any?>, failure: TaskCompletionSource<Any?>
) {
    fun run(connection: ReviewServiceConnection) {
        result.trySetResult(connection.requestReviewFlow(client.packageName))
    }
}

// Runs task on the connection; a failure completes source with its exception.
class ServiceTaskRunnable(
    private val connection: ReviewServiceConnection, private val source: TaskCompletionSource<Any?>,
    result: TaskCompletionSource<Any?>, private val task: RequestReviewFlowTask
) : Runnable {
    override fun run() {
        try {
            task.run(connection)
        } catch (e: Exception) {
            source.trySetException(e)
        }
    }
}
