/*
 * Drives the home flow. It loads the user profile, keeps a local premium flag, syncs device
 * attribution IDs with the server, and decides which paywall to show on launch. The paywall is
 * built from remote-config product IDs resolved through the billing helper and sent out as a
 * navigation event. UI state, dialogs, navigation and purchase results leave through separate
 * flows that the screen collects. `currentScreenName` and `source` are set from outside and read
 * when a paywall is resumed, to choose between restoring the reward ad and restarting the
 * interstitial timer.
 */
package unnamed

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.lantatra.removebg.billing.PaywallProduct
import com.lantatra.removebg.billing.PaywallProductIntroOffer
import com.lantatra.removebg.data.remote.model.response.user.UpdateUserAttributionsRequest
import com.lantatra.removebg.data.remote.model.response.user.UserDeviceResponse
import com.lantatra.removebg.navigation.NavigationData
import com.lantatra.removebg.navigation.screens.HomeScreens
import com.onesignal.OneSignal
import com.onesignal.notifications.IPermissionObserver
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.googleProduct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

class HomeViewModel @Inject constructor(
    val app: Application,
    val eventLogger: EventLoggerManager,
    private val apiRepository: ApiRepository,
    private val userRepository: UserRepository,
    private val preferencesRepository: PreferencesRepository,
    private val clearAllProjectsUseCase: ClearAllProjectsUseCase,
    private val rcBillingHelper: RcBillingHelper,
    private val remoteConfigRepository: RemoteConfigRepository,
    private val paywallProductMapper: PaywallProductMapper
) : BaseViewModel() {

    private val mutableUiState = MutableStateFlow(HomeUiState())
    private val messageEvents =
        MutableSharedFlow<UiText>()
    /**
     * Holds at most one undelivered dialog event and drops newer ones while it is full, so
     * `tryEmit` never suspends.
     */
    private val dialogEvents =
        MutableSharedFlow<Any?>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_LATEST)
    /**
     * Public and mutable, so callers can emit directly. With `DROP_LATEST`, a second navigation
     * request emitted before the collector takes the first one is lost.
     */
    val navigationEvents =
        MutableSharedFlow<NavigationData>(
            extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_LATEST
        )
    private val isBusy = MutableStateFlow(false)
    private val processingState =
        MutableStateFlow(ProcessingState.IDLE)
    private val pendingAction =
        MutableStateFlow<UserEntity?>(null)
    val uiState = mutableUiState.asStateFlow()
    val messages = messageEvents.asSharedFlow()
    val dialogs = dialogEvents.asSharedFlow()
    val navigation = navigationEvents.asSharedFlow()
    /**
     * Has a one-slot buffer but the default overflow policy, so `emit` in `purchaseProduct`
     * suspends when a purchase event is still waiting.
     */
    val events = MutableSharedFlow<PendingEvent>(extraBufferCapacity = 1)
    val isBusyState = isBusy.asStateFlow()
    val processingStateFlow: StateFlow<ProcessingState> = processingState
    val pendingActionState = pendingAction.asStateFlow()
    /**
     * Overwritten by `showPaywall` only when the paywall actually opens. `onScreenResumed` resets
     * it to `HOME` after restoring the reward ad.
     */
    var source: PaywallSource = PaywallSource.HOME
    private var currentScreenName: String = HomeScreens.Main::class.java.simpleName
    private var isPremium = false
    /**
     * Starts at construction time, so the first interstitial window opens one configured delay
     * after the view model is created, not at zero.
     */
    private var lastInterstitialShownAt = System.currentTimeMillis()

    private val permissionObserver = object : IPermissionObserver {
        override fun onNotificationPermissionChange(permission: Boolean) {
            // The callback is not a suspend context, so the status update runs in a coroutine on
            // the view model scope.
            viewModelScope.launch {
                updateSubscriptionStatus(permission)
            }
        }
    }

    private val paywallScreenNames = listOf(
        HomeScreens.Paywall1::class.simpleName,
    )

    /**
     * Fetches the user twice. The IO-dispatched call only refreshes data, and the main-scope call
     * with `true` also runs the paywall decision.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            loadUserData(false)
        }

        viewModelScope.launch {
            loadUserData(true)
        }

        eventLogger.logEvent(AnalyticsEvent.MAIN_SCREEN_SHOWED, null)
    }

    fun getPaywallType(): String {
        // Both branches yield `PAYWALL_1`, so every screen name maps to the same type.
        return when (currentScreenName) {
            HomeScreens.Paywall1::class.java.simpleName -> PaywallType.PAYWALL_1

            else -> PaywallType.PAYWALL_1
        }.type
    }

    fun getPaywallName(): String {
        return when (currentScreenName) {
            HomeScreens.Paywall1::class.java.simpleName -> PaywallType.PAYWALL_1
            else -> PaywallType.PAYWALL_1
        }.paywallName
    }

    fun openEditor(projectId: Int? = null, imagePath: String? = null) {
        navigationEvents.tryEmit(
            NavigationData(
                HomeScreens.Editor(projectId, imagePath)
            )
        )
    }

    fun showSnackbar(message: UiText, actionLabel: String?) {
        SnackbarController.sendEvent(SnackbarEvent(message, MessageDuration.SHORT, actionLabel))
    }

    /**
     * Unlike `showSnackbar`, leaves the duration to `SnackbarEvent`'s own default.
     */
    fun showMessage(message: UiText, actionLabel: String?) {
        SnackbarController.sendEvent(SnackbarEvent(message, actionLabel))
    }

    fun onScreenChanged(name: String) {
        currentScreenName = name
    }

    fun onScreenResumed() {
        // Acts only when the last screen reported through `onScreenChanged` is a paywall. The
        // emitted null dialog event clears any dialog that was showing.
        if (currentScreenName in paywallScreenNames) {
            dialogEvents.tryEmit(null)
            requestNotificationPermission()
            if (source == PaywallSource.REWARD_AD_DIALOG) {
                setRewardAdVisible(true)
                source = PaywallSource.HOME
            } else {
                // A missing config or delay counts as 0, so a non-premium user is eligible on
                // every resume. For example, 45 s gives 45000 ms, and a user becomes eligible once
                // 45000 ms have passed since `lastInterstitialShownAt`.
                val landingCloseInterstitialDelayInMilliseconds =
                    (remoteConfigRepository.remoteConfigState?.landingCloseInterstitialDelayInSeconds
                        ?: 0) * 1000L
                if (!isPremium && (lastInterstitialShownAt + landingCloseInterstitialDelayInMilliseconds) <= System.currentTimeMillis()) {
                    viewModelScope.launch {

                    }
                    // The timer restarts whenever the eligibility check passes, whatever the
                    // launched block does.
                    lastInterstitialShownAt = System.currentTimeMillis()
                }
            }
            eventLogger.logEvent(
                AnalyticsEvent.PAYWALL_CLOSED,
                null
            )
        }
    }


    override fun onCleared() {
        // Removes the observer that `requestNotificationPermission` may have registered. The
        // anonymous observer captures this view model, so it must not stay registered after the
        // view model is cleared.
        OneSignal.Notifications.removePermissionObserver(permissionObserver)
    }

    fun resetState() {
        mutableUiState.update { it.copy(isMessageVisible = false) }
    }



    /**
     * Any failed or empty response returns before anything is stored, so `isPremium` keeps its
     * previous value. On success, the order is: persist the user, cache the premium flag, sync
     * attributions, publish the user, optionally show a paywall, then build user properties.
     */
    suspend fun loadUserData(checkPaywall: Boolean) {
        val result = apiRepository.getUserDetail()
        val userResponseModel = result.getOrNull()
        if (!result.isSuccess || userResponseModel == null) return
        val user = userResponseModel.toUserEntity()
        val userDeviceResponseModel = userResponseModel.device

        (userRepository as UserRepositoryImpl).userDao.insertUser(user)

        isPremium = user.isPremium

        syncUserAttributions(userDeviceResponseModel)

        // Replaces the value held by `pendingActionState` with the freshly loaded user.
        pendingAction.emit(user)

        if (checkPaywall) {
            if (isPremium) {
                requestNotificationPermission()
            } else {
                val preferences = preferencesRepository as PreferencesRepositoryImpl
                // The first launch uses `openingPaywallType`, and every later launch uses
                // `nextOpeningPaywallType`. An unknown or missing type falls back to `PAYWALL_1`.
                if (!preferences.prefs.getBoolean("firstOpenLanding", false)) {
                    showPaywall(
                        PaywallType.fromType(remoteConfigRepository.remoteConfigState?.openingPaywallType) ?: PaywallType.PAYWALL_1,
                        PaywallSource.HOME
                    )
                    // The flag is written even when `showPaywall` returned early because products
                    // were missing. `commit` writes synchronously, on whatever dispatcher this
                    // call runs on.
                    val editor = preferences.editor()
                    editor.putBoolean("firstOpenLanding", true)
                    editor.commit()
                } else
                    showPaywall(
                        PaywallType.fromType(remoteConfigRepository.remoteConfigState?.nextOpeningPaywallType) ?: PaywallType.PAYWALL_1,
                        PaywallSource.HOME
                    )
            }
        }
        logUserProperties(userResponseModel.user.isPremium)

    }

    fun requestNotificationPermission() {
        // Below API 33, notifications need no runtime permission, so they are treated as granted.
        // Otherwise `POST_NOTIFICATIONS` must already be granted to skip the request.
        if (Build.VERSION.SDK_INT < 33 || app.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            viewModelScope.launch {
                updateSubscriptionStatus(true)
            }
            eventLogger.logEvent(AnalyticsEvent.NOTIFICATION_PERMISSION_GRANTED, null)
            return
        }
        // The observer is registered before the request so the user's answer reaches
        // updateSubscriptionStatus; a repeated request leaves it registered once.
        OneSignal.Notifications.removePermissionObserver(permissionObserver)
        OneSignal.Notifications.addPermissionObserver(permissionObserver)
        viewModelScope.launch {
            OneSignal.Notifications.requestPermission(true)
        }
    }

    fun showPaywall(
        type: PaywallType,
        source: PaywallSource,
    ) {
        when (type) {
            PaywallType.PAYWALL_1 -> {
                // Without remote config, the paywall uses the weekly and annual product IDs.
                val paywall1Ids =
                    (remoteConfigRepository.remoteConfigState?.paywall1Products
                        ?: listOf(SubscriptionProduct.WEEKLY.productId, SubscriptionProduct.ANNUAL.productId))
                // IDs the billing helper cannot resolve are dropped here, so `products` can be
                // shorter than `paywall1Ids`.
                val products = paywall1Ids
                    .map { it to paywallProductMapper.billingHelper.getStoreProduct(it) }
                    .filter { it.second != null }
                    .map { (_, product) ->
                        val p = product!!
                        // Builds an intro offer only when the subscription options contain one.
                        // Its price is reformatted with the same currency-symbol helper as the
                        // main price.
                        val introOffer = p.subscriptionOptions?.introOffer?.let { offer ->
                            val price = offer.introPhase?.price?.formatted?.removeAccent()
                            PaywallProductIntroOffer(
                                price,
                                withCurrencySymbol(CurrencySymbols.symbols[p.price.currencyCode], price),
                                SubscriptionPeriod.fromIso(offer.introPhase?.billingPeriod?.iso8601)
                            )
                        }
                        PaywallProduct(
                            p.googleProduct?.productId.orEmpty(),
                            withCurrencySymbol(CurrencySymbols.symbols[p.price.currencyCode], p.price.formatted.removeAccent()),
                            p.price.amountMicros,
                            p.period != null,
                            introOffer,
                            FreeTrialPeriod.entries
                                .find { it.value == p.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod?.iso8601 }
                                ?.freeDay,
                            SubscriptionPeriod.fromIso(p.period?.iso8601),
                            p.price.currencyCode,
                            CurrencySymbols.symbols[p.price.currencyCode],
                        )
                    }
                // Shows nothing unless every configured ID resolved. For example, with two IDs and
                // only one store product, the sizes are 2 and 1, so it returns, and neither
                // `source` nor the UI state changes.
                if (paywall1Ids.size != products.size) return
                this.source = source
                viewModelScope.launch {
                    mutableUiState.update {
                        it.copy(
                            products = products,
                        )
                    }
                }
                // `tryEmit` can drop this if a previous navigation event is still buffered, but
                // the analytics event below is logged anyway.
                navigationEvents.tryEmit(NavigationData(HomeScreens.Paywall1(products)))
                // A session count of exactly 1 marks the first open.
                val isFirstOpen = (preferencesRepository as PreferencesRepositoryImpl).prefs.getInt("sessionCount", 0) == 1
                // `getPaywallType` and `getPaywallName` read `currentScreenName`, which has not
                // yet changed to the paywall here. Both still report `PAYWALL_1`.
                eventLogger.logEvent(
                    AnalyticsEvent.PAYWALL_SHOWED,
                    mapOf(
                        EventProperty.PAYWALL_TYPE.propertyName to getPaywallType(),
                        EventProperty.PAYWALL_NAME.propertyName to getPaywallName(),
                        EventProperty.IS_FIRST_OPEN.propertyName to isFirstOpen,
                        EventProperty.PRODUCT_IDS.propertyName to products.map { it.productId },
                        EventProperty.PRICES.propertyName to products.map { it.price },
                        EventProperty.SOURCE.propertyName to this.source.type
                    )
                )
            }
        }
    }

    fun openWebView(
        url: String?,
        title: String
    ) {
        // A null URL becomes an empty string, so the WebView screen always receives a non-null
        // value.
        navigationEvents.tryEmit(
            NavigationData(
                HomeScreens.WebView(
                    title,
                    url.orEmpty()
                )
            )
        )
    }



    fun handleProductAction(action: Int) {
        viewModelScope.launch(Dispatchers.IO) {

        }
    }


    fun updateSubscriptionStatus(isOneSignalPermissionEnabled: Boolean) {
        // Stores the permission flag locally before asking the repository to update the device on
        // the server.
        viewModelScope.launch {
            userRepository.setNotificationPermission(isOneSignalPermissionEnabled)
            apiRepository.updateUserDevice()
        }
    }

    fun logUserProperties(isSubscriber: Boolean) {
        val preferences = preferencesRepository as PreferencesRepositoryImpl
        // A user counts as organic whenever `isNonOrganicUser` returns false.
        val isOrganicUser = !preferences.isNonOrganicUser()
        // The attribute map is built but not handed to any service.
        val variables = mapOf(
            "isOrganicUser" to isOrganicUser,
            "isSubscriber" to isSubscriber,
            "adid" to preferences.prefs.readString("advertisingId"),
            "afParameters" to (preferences.prefs.readStringOrNull("afParameters") ?: ""),
            "mediaSource" to (preferences.prefs.readStringOrNull("mediaSource") ?: ""),
            "campaign" to (preferences.prefs.readStringOrNull("campaign") ?: ""),
            "adSet" to (preferences.prefs.readStringOrNull("adGroup") ?: ""),
            "ad" to (preferences.prefs.readStringOrNull("ad") ?: "")
        )
    }



    fun setSubscribed(isSubscribed: Boolean) {
        mutableUiState.update {
            it.copy(
                isSubscribed = isSubscribed
            )
        }
    }

    /**
     * Compares five locally stored IDs with the device record the server returned. If any one
     * differs, it sends all five in a single update, and if all match, no request is made.
     */
    suspend fun syncUserAttributions(userDeviceDto: UserDeviceResponse) {
        // The current push subscription ID, compared against the server's stored player ID.
        val player = OneSignal.User.pushSubscription.id
        val prefs = (preferencesRepository as PreferencesRepositoryImpl).prefs
        val advertisingId = prefs.readString("advertisingId")
        val firebaseAppInstanceId = prefs.readString("appInstanceId")
        val appsFlyerUserId = prefs.readString("appsFlyerUserId")
        val afParameters = prefs.readStringOrNull("afParameters")
        if (
            !(player == userDeviceDto.oneSignalPlayerId &&
                    advertisingId == userDeviceDto.advertiserId &&
                    firebaseAppInstanceId == userDeviceDto.firebaseAppInstanceId &&
                    appsFlyerUserId == userDeviceDto.appsFlyerUserId &&
                    afParameters == userDeviceDto.afParameters
                    )
        ) {
            apiRepository.updateUserAttributions(
                UpdateUserAttributionsRequest(
                    player,
                    advertisingId,
                    appsFlyerUserId,
                    afParameters,
                    firebaseAppInstanceId
                )
            )
        }
    }

    fun setRewardAdVisible(isVisible: Boolean) {
        mutableUiState.update {
            it.copy(
                isRewardAdVisible = isVisible
            )
        }
    }

    fun purchaseProduct(
        product: StoreProduct,
        source: Int
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Emits a completion event only when the helper reports success. A failed or cancelled
            // purchase emits nothing.
            if (rcBillingHelper.purchase(product)) events.emit(HomePurchaseCompleted(product))
        }
    }

    fun onPurchaseCompleted(product: StoreProduct, source: Int) {
        // Changes only local state. The server-side premium flag is refreshed only by the next
        // `loadUserData`.
        isPremium = true
        setSubscribed(true)
    }

}
