// Stand-in for the app's backend API: in-process, keeps the one user record; premium only when a test sets it.
package unnamed

import com.lantatra.removebg.data.remote.model.response.user.UpdateUserAttributionsRequest
import com.lantatra.removebg.data.remote.model.response.user.UserDetailResponse
import com.lantatra.removebg.data.remote.model.response.user.UserDeviceResponse
import com.lantatra.removebg.data.remote.model.response.user.UserResponse
import java.io.IOException

class BackendApi {
    var reachable = true
    var premium = false
    var notificationsEnabled = false
    var device = UserDeviceResponse(null, null, null, null, null)

    fun getUser() = answer { UserDetailResponse(UserResponse("user-1", premium), device) }

    fun updateDevice(notificationsEnabled: Boolean) = answer { this.notificationsEnabled = notificationsEnabled }

    fun updateAttributions(r: UpdateUserAttributionsRequest) = answer {
        device = UserDeviceResponse(r.oneSignalPlayerId, r.advertisingId, r.firebaseAppInstanceId, r.appsFlyerUserId, r.afParameters)
    }

    private fun <T> answer(block: () -> T): T = if (reachable) synchronized(this) { block() } else throw IOException("backend unreachable")
}
