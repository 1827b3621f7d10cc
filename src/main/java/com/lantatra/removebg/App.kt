/*
 * Acts as the app's hand-built service locator. Analytics, backend, store client and billing
 * pieces are created with the Application object, while the preference, API, user and project
 * repositories are created on first access. Several consumers share one instance: the store client
 * backs both RcBillingHelper and BillingManager, and the preferences object backs the API and user
 * repositories. onCreate initialises push messaging, bumps a session counter, starts a startup
 * coroutine and queries subscriptions. Activities then ask the two factory methods for view models
 * wired to these shared objects.
 */
package com.lantatra.removebg

import android.app.Application
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.ActionCoroutine
import unnamed.AnalyticsSink
import unnamed.ApiRepository
import unnamed.BackendApi
import unnamed.BillingManager
import unnamed.ClearAllProjectsUseCase
import unnamed.EditorUiState
import unnamed.EditorViewModel
import unnamed.EventLoggerManager
import unnamed.HomeViewModel
import unnamed.PaywallProductMapper
import unnamed.PreferencesRepository
import unnamed.PreferencesRepositoryImpl
import unnamed.ProjectRepository
import unnamed.RcBillingHelper
import unnamed.RemoteConfigRepository
import unnamed.StoreBillingClient
import unnamed.UserDao
import unnamed.UserRepository
import unnamed.UserRepositoryImpl
import java.io.File

// Builds every dependency by hand; activities take them from here.
class App : Application() {
    val analytics = AnalyticsSink()
    val backend = BackendApi()
    val store = StoreBillingClient()
    val preferencesRepository: PreferencesRepository by lazy { PreferencesRepositoryImpl(this) }
    /**
     * Casts the interface back to its implementation so prefs and editor() can be reached; this
     * holds only while preferencesRepository is built as PreferencesRepositoryImpl, otherwise the
     * cast throws.
     */
    private val preferences get() = preferencesRepository as PreferencesRepositoryImpl
    val apiRepository by lazy { ApiRepository(backend, preferences.prefs) }
    val userRepository: UserRepository by lazy { UserRepositoryImpl(UserDao(), preferences) }
    val eventLogger = EventLoggerManager(analytics)
    val remoteConfigRepository = RemoteConfigRepository()
    val rcBillingHelper = RcBillingHelper(store)
    val paywallProductMapper = PaywallProductMapper(rcBillingHelper)
    /**
     * Lazy because filesDir needs the base context, which is not yet attached while property
     * initialisers run in the constructor.
     */
    val projectRepository by lazy { ProjectRepository(File(filesDir, "projects")) }
    val clearAllProjectsUseCase = ClearAllProjectsUseCase()
    val billingManager = BillingManager(store)

    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))
        // Counts app starts; a count of 1 marks the first open.
        preferences.editor().putInt("sessionCount", preferences.prefs.getInt("sessionCount", 0) + 1).commit()
        // With UNDISPATCHED the coroutine body starts at once on the main thread and runs up to
        // its first suspension before onCreate goes on; it receives this app and the analytics
        // instance id.
        MainScope().launch(start = CoroutineStart.UNDISPATCHED,
            block = ActionCoroutine(this, analytics.appInstanceId, null, 0) as suspend CoroutineScope.() -> Unit)
        // Starts at every launch so BillingManager.activeSubscriptions gets filled early; the
        // answer arrives later through a callback.
        billingManager.queryActiveSubscriptions()
    }

    /**
     * Builds a new instance on each call; HomeActivity calls it from a ViewModel factory, so one
     * instance lives across configuration changes.
     */
    fun createHomeViewModel() = HomeViewModel(this, eventLogger, apiRepository, userRepository, preferencesRepository,
        clearAllProjectsUseCase, rcBillingHelper, remoteConfigRepository, paywallProductMapper)

    /**
     * Either id may be null; the initial editor state just carries what the caller passed.
     */
    fun createEditorViewModel(projectId: Int?, imagePath: String?) =
        EditorViewModel(this, projectRepository, EditorUiState(projectId = projectId, imagePath = imagePath))
}
