/*
 * Data sources for preferences, the user, the backend, remote config and saved editor projects.
 * Preference access goes through the private "app_prefs" SharedPreferences file. Backend calls are
 * wrapped so that failures come back as Result values. ProjectRepository writes an EditorUiState
 * as a numbered JSON file.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.lantatra.removebg.data.remote.model.response.user.UpdateUserAttributionsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException

interface PreferencesRepository

class PreferencesRepositoryImpl(context: Context) : PreferencesRepository {
    val prefs: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Each call starts a new editor, and nothing is stored until the caller commits or applies it.
     */
    fun editor(): SharedPreferences.Editor = prefs.edit()

    /**
     * True only when mediaSource is stored and is not empty; a missing key reads as null.
     */
    fun isNonOrganicUser() = !prefs.readStringOrNull("mediaSource").isNullOrEmpty()
}

/**
 * A missing key gives an empty string rather than null.
 */
fun SharedPreferences.readString(key: String): String = getString(key, null).orEmpty()

fun SharedPreferences.readStringOrNull(key: String): String? = getString(key, null)

data class UserEntity(val id: String, val isPremium: Boolean)

// The user cache, kept in memory.
class UserDao {
    @Volatile
    var user: UserEntity? = null
        private set

    suspend fun insertUser(user: UserEntity) {
        this.user = user
    }
}

interface UserRepository {
    fun setNotificationPermission(enabled: Boolean)
}

class UserRepositoryImpl(val userDao: UserDao, private val preferences: PreferencesRepositoryImpl) : UserRepository {
    override fun setNotificationPermission(enabled: Boolean) {
        // commit writes synchronously on the calling thread. ApiRepository.updateUserDevice reads
        // this same key, with false as its default.
        preferences.editor().putBoolean("notificationPermission", enabled).commit()
    }
}

// Backend calls run on the IO dispatcher; a thrown error becomes a failed Result.
class ApiRepository(private val backend: BackendApi, private val prefs: SharedPreferences) {
    suspend fun getUserDetail() = call { backend.getUser() }

    suspend fun updateUserDevice() = call { backend.updateDevice(prefs.getBoolean("notificationPermission", false)) }

    suspend fun updateUserAttributions(request: UpdateUserAttributionsRequest) = call { backend.updateAttributions(request) }

    /**
     * runCatching turns anything thrown by block into Result.failure, so callers inspect the
     * Result instead of catching.
     */
    private suspend fun <T> call(block: () -> T) = withContext(Dispatchers.IO) { runCatching(block) }
}

data class RemoteConfigState(
    val landingCloseInterstitialDelayInSeconds: Int = 0,
    val openingPaywallType: String? = null,
    val nextOpeningPaywallType: String? = null,
    val paywall1Products: List<String>? = null
)

// Holds the fetched remote config; null until a config arrives.
class RemoteConfigRepository {
    var remoteConfigState: RemoteConfigState? = null
}

// Projects are JSON files named <id>.json in one directory.
class ProjectRepository(private val dir: File) {
    fun save(state: EditorUiState): SaveResult = try {
        dir.mkdirs()
        // A new project takes one more than the highest numeric file name. With 1.json and 3.json
        // present the id is 4; with no numbered files, or when list() returns null, it is 1.
        // Non-numeric names are skipped.
        val id = state.projectId ?: ((dir.list()?.mapNotNull { it.removeSuffix(".json").toIntOrNull() }?.maxOrNull() ?: 0) + 1)
        // JSONObject.put removes a key whose value is null, so null fields are left out. The id
        // exists only in the file name.
        File(dir, "$id.json").writeText(
            JSONObject().put("imagePath", state.imagePath).put("aspectRatio", state.aspectRatio?.name)
                .put("backgroundColor", state.backgroundColor?.name).put("text", state.text).put("subText", state.subText).toString()
        )
        ProjectSaved(id)
    } catch (e: IOException) {
        ProjectSaveFailed
    }
}

class ClearAllProjectsUseCase
