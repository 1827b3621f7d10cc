// Stand-in for Firebase Analytics: records each logged event and gives this install's app-instance id.
package unnamed

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsSink {
    val appInstanceId: String? = UUID.randomUUID().toString()
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

    fun logEvent(name: String, properties: Map<String, Any?>?) {
        events += name to properties
    }
}
