/*
 * Drives HomeViewModel, built by the app's own factory under Robolectric, with a backend, store
 * and analytics that the tests control through the App instance. Results are observed through
 * analytics events, the user DAO, stored preferences, UI state and a navigation record.
 * Construction starts user loads that run asynchronously, so most tests wait until the user is
 * saved and a paywall is logged, or until a condition they supply holds.
 */
package unnamed

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.lantatra.removebg.App
import com.lantatra.removebg.navigation.NavigationData
import com.lantatra.removebg.navigation.screens.HomeScreens
import com.lantatra.removebg.ui.home.HomeActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val prefs = (app.preferencesRepository as PreferencesRepositoryImpl).prefs
    private val dao = (app.userRepository as UserRepositoryImpl).userDao
    private lateinit var nav: MutableList<NavigationData>

    /**
     * Each event is a name paired with properties. props takes the latest event with that name and
     * fails if it has no properties.
     */
    private fun names() = app.analytics.events.map { it.first }
    private fun props(name: String) = app.analytics.events.last { it.first == name }.second!!

    // A view model as the app builds it, once its two user loads have settled.
    private fun homeViewModel(settled: () -> Boolean = { dao.user != null && "paywall_showed" in names() }): HomeViewModel {
        val vm = app.createHomeViewModel()
        // Recording starts right after creation, so navigation done during the initial loads is
        // captured.
        nav = vm.navigation.record(vm)
        waitUntil(settled)
        return vm
    }

    @Test
    fun constructionLoadsTheUserAndLogsMainScreen() {
        homeViewModel()
        assertTrue("main_screen_showed" in names())
        assertEquals(UserEntity("user-1", false), dao.user)
    }

    @Test
    fun loadUserStoresSyncsAndEmitsOrDoesNothingOnFailure() {
        // With the backend unreachable the load fails quietly: no user is stored, no pending
        // action is emitted and nothing navigates.
        app.backend.reachable = false
        val vm = app.createHomeViewModel()
        nav = vm.navigation.record(vm)
        runBlocking { vm.loadUserData(true) }
        assertTrue(dao.user == null && vm.pendingActionState.value == null && nav.isEmpty())
        app.backend.reachable = true
        // A successful load stores the user and emits it as the pending action, and the server
        // device gets the analytics instance id.
        runBlocking { vm.loadUserData(false) }
        assertEquals(UserEntity("user-1", false), vm.pendingActionState.value)
        assertEquals(dao.user, vm.pendingActionState.value)
        assertEquals(app.analytics.appInstanceId, app.backend.device.firebaseAppInstanceId)
    }

    @Test
    fun firstOpenShowsTheOpeningPaywallAndCommitsTheFlag() {
        val vm = homeViewModel()
        // The first open counts one session, sets firstOpenLanding, loads two products and logs
        // the paywall as a first open.
        assertEquals(1, prefs.getInt("sessionCount", 0))
        assertTrue(prefs.getBoolean("firstOpenLanding", false) && vm.uiState.value.products.size == 2)
        assertEquals(true, props("paywall_showed")["is_first_open"])
        // nav now records the second view model, and its load with true opens only Paywall1
        // routes.
        val later = homeViewModel { dao.user != null }
        runBlocking { later.loadUserData(true) }
        assertTrue(nav.isNotEmpty() && nav.all { it.route is HomeScreens.Paywall1 })
    }

    @Test
    fun premiumUserIsAskedForNotificationsInsteadOfAPaywall() {
        // A premium user who already has notification permission gets notifications enabled, with
        // no paywall and no navigation.
        app.backend.premium = true
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        homeViewModel { app.backend.notificationsEnabled && "notification_permission_granted" in names() }
        assertTrue(nav.isEmpty() && dao.user!!.isPremium && "paywall_showed" !in names())
    }

    @Test
    fun showPaywallMapsStoreProductsAndOpensPaywall() {
        val vm = homeViewModel()
        vm.showPaywall(PaywallType.PAYWALL_1, PaywallSource.REWARD_AD_DIALOG)
        waitUntil { nav.isNotEmpty() }
        val (weekly, annual) = vm.uiState.value.products
        // The weekly price $4.99 becomes 4,990,000 micros, which is the price times 1,000,000.
        assertEquals(listOf("removebg_weekly", "\$4.99", 4990000L, true, null, 3, SubscriptionPeriod.WEEKLY, "USD", "$"),
            listOf(weekly.productId, weekly.price, weekly.amountMicrosPrice, weekly.isSubscription, weekly.introOffer,
                weekly.freeTrialPeriod, weekly.subscriptionPeriod, weekly.currency, weekly.currencySymbol))
        // The annual intro offer is priced at $19.99, while paywall_showed lists $39.99 for the
        // annual product.
        assertEquals(listOf("\$19.99", "\$19.99", SubscriptionPeriod.ANNUAL), annual.introOffer!!.let { listOf(it.price, it.priceWithCurrencyCode, it.subscriptionPeriod) })
        assertEquals((nav.last().route as HomeScreens.Paywall1).paywallProducts, vm.uiState.value.products)
        assertEquals(mapOf("paywall_type" to "paywall_1", "paywall_name" to "Paywall 1", "is_first_open" to true,
            "product_ids" to listOf("removebg_weekly", "removebg_annual"), "prices" to listOf("\$4.99", "\$39.99"),
            "source" to "reward_ad_dialog"), props("paywall_showed"))
    }

    @Test
    fun showPaywallIsAllOrNothing() {
        // One configured id that the store lacks cancels the whole paywall: no products, no
        // navigation and no paywall_showed event.
        app.remoteConfigRepository.remoteConfigState = RemoteConfigState(paywall1Products = listOf("removebg_weekly", "missing"))
        val vm = homeViewModel { prefs.getBoolean("firstOpenLanding", false) }
        assertTrue(nav.isEmpty() && vm.uiState.value.products.isEmpty() && "paywall_showed" !in names())
    }

    @Test
    fun returnFromPaywallActsOnlyOnAPaywall() {
        val vm = homeViewModel()
        // Resuming while not on a paywall does nothing.
        vm.onScreenResumed()
        assertFalse("paywall_closed" in names())
        vm.source = PaywallSource.REWARD_AD_DIALOG
        vm.onScreenChanged(HomeScreens.Paywall1::class.java.simpleName)
        // After a change to the Paywall1 screen with the reward-ad source set, resuming logs
        // paywall_closed, shows the reward ad and resets the source to HOME.
        vm.onScreenResumed()
        assertTrue(vm.uiState.value.isRewardAdVisible && "paywall_closed" in names())
        assertEquals(PaywallSource.HOME, vm.source)
    }

    @Test
    fun purchaseIsUnpaidUnlessSetPaidAndThenTrackedByOpcode4() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        val vm = activity.homeViewModel
        val weekly = app.rcBillingHelper.getStoreProduct("removebg_weekly")!!
        // Until store.paid is set, a purchase completes without subscribing or logging purchased.
        vm.purchaseProduct(weekly, 0)
        Thread.sleep(100)
        waitUntil { true }
        assertFalse(vm.uiState.value.isSubscribed || "purchased" in names())
        app.store.paid = true
        vm.purchaseProduct(weekly, 0)
        // A paid weekly purchase sets isSubscribed and logs purchased with the paywall details,
        // plus trial_start with the product id.
        waitUntil { "trial_start" in names() }
        assertTrue(vm.uiState.value.isSubscribed)
        assertEquals(mapOf("paywall_type" to "paywall_1", "paywall_name" to "Paywall 1", "product_id" to weekly.id, "price" to "\$4.99",
            "from" to "home"), props("purchased"))
        assertEquals(weekly.id, props("trial_start")["product"])
    }

    @Test
    fun grantedNotificationPermissionEnablesTheSubscription() {
        val vm = homeViewModel()
        // Without the permission, the request logs nothing.
        vm.requestNotificationPermission()
        Thread.sleep(100)
        assertFalse("notification_permission_granted" in names())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        vm.requestNotificationPermission()
        waitUntil { app.backend.notificationsEnabled && "notification_permission_granted" in names() }
        assertTrue(prefs.getBoolean("notificationPermission", false))
    }

    @Test
    fun attributionsArePushedOnlyWhenOneDiffers() = runBlocking {
        val vm = homeViewModel()
        Thread.sleep(100) // lets the IO load finish its own sync
        val server = app.backend.device
        // An equal copy of the server record triggers no push, so the same instance remains. A
        // changed afParameters preference makes the record differ, and it is pushed.
        vm.syncUserAttributions(server.copy())
        assertSame(server, app.backend.device)
        prefs.edit().putString("afParameters", "campaign=1").commit()
        vm.syncUserAttributions(server)
        assertEquals("campaign=1", app.backend.device.afParameters)
    }

    @Test
    fun messagesAndFlags() {
        val vm = homeViewModel()
        takeMessages()
        // showSnackbar queues a short message with its action label, and showMessage queues a long
        // one.
        vm.showSnackbar(UiText.Plain("a"), "Undo")
        vm.showMessage(UiText.Plain("b"), null)
        val (short, long) = takeMessages()
        assertEquals(listOf(MessageDuration.SHORT, "Undo", MessageDuration.LONG), listOf(short.duration, short.actionLabel, long.duration))
        vm.setSubscribed(true)
        vm.setRewardAdVisible(true)
        vm.resetState()
        assertEquals(HomeUiState(false, vm.uiState.value.products, true, true), vm.uiState.value)
        assertEquals(listOf("paywall_1", "Paywall 1"), listOf(vm.getPaywallType(), vm.getPaywallName()))
    }

    @Test
    fun appStartStoresInstanceIdAndQueriesSubscriptions() {
        // App start-up has already stored the analytics instance id before the test body runs.
        assertEquals(app.analytics.appInstanceId, prefs.getString("appInstanceId", null))
        app.store.paid = true
        app.store.purchase(app.rcBillingHelper.getStoreProduct("removebg_annual")!!)
        // A paid annual purchase shows up after the query as one active subscription listing
        // removebg_annual.
        app.billingManager.queryActiveSubscriptions()
        waitUntil { app.billingManager.activeSubscriptions.value.isNotEmpty() }
        assertEquals(listOf("removebg_annual"), (app.billingManager.activeSubscriptions.value.single() as com.android.billingclient.api.Purchase).products)
    }
}
