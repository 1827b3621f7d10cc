/*
 * Drives HomeActivity under Robolectric through its navigation host. Each test calls start to set
 * the backend's premium flag and launch the activity. It then moves between screens by emitting
 * NavigationData on the view model's navigationEvents or by clicking on-screen text. It checks the
 * route on top of the back stack, decoded with toRoute, along with the files, analytics events and
 * messages the screens produce.
 */
package com.lantatra.removebg.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.navigation.toRoute
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lantatra.removebg.App
import com.lantatra.removebg.billing.PaywallProduct
import com.lantatra.removebg.navigation.NavigationData
import com.lantatra.removebg.navigation.graphs.routeBase
import com.lantatra.removebg.navigation.screens.HomeScreens
import com.lantatra.removebg.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.takeMessages
import unnamed.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var scenario: ActivityScenario<HomeActivity>
    private lateinit var activity: HomeActivity

    // By default a premium user with notifications allowed, so no launch paywall covers the Main screen.
    private fun start(premium: Boolean = true) {
        // Set before launch, because the launch paywall test depends on the value the activity
        // sees while it starts.
        app.backend.premium = premium
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        takeMessages()
        // ActivityScenario.launch returns once the activity is resumed, and onActivity runs on the
        // main thread, which is where the field gets its value.
        scenario = ActivityScenario.launch(HomeActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    @After
    fun stop() = scenario.close()

    @Test
    fun launchPaywallOpensForAUserWhoIsNotPremium() {
        start(premium = false)
        // The paywall appears only after launch work completes, so the test polls for up to 5000
        // ms instead of checking once.
        compose.waitUntil(5000) { screen == "Paywall1" }
        assertEquals(2, entry.toRoute<HomeScreens.Paywall1>().paywallProducts.size)
    }

    /**
     * The top of the back stack; the !! fails the test if the stack is empty.
     */
    private val entry get() = activity.navController.currentBackStackEntry!!
    /**
     * Reduces the destination route to the bare screen name, such as "Main" or "Paywall1", that
     * the assertions compare against.
     */
    private val screen get() = entry.destination.route!!.routeBase

    private fun open(route: Any) {
        // Emitted inside runOnIdle so navigation runs on the main thread while Compose is idle.
        // waitForIdle then lets the new destination compose before anything is asserted.
        compose.runOnIdle { activity.homeViewModel.navigationEvents.tryEmit(NavigationData(route)) }
        compose.waitForIdle()
    }

    private fun back() {
        // Goes through the dispatcher the way a system back press does, so the host pops the top
        // entry.
        compose.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun homeHostOpensEachScreenWithItsArgumentsAndBackPopsIt() {
        start()
        compose.onNodeWithText("Pick an image").assertIsDisplayed()
        assertEquals("Main", screen)
        // Every open is followed by back, so each screen is opened from Main and the final
        // assertion confirms the stack returned there.
        open(HomeScreens.PreEditor("/a.png"))
        assertEquals(HomeScreens.PreEditor("/a.png"), entry.toRoute<HomeScreens.PreEditor>())
        back()
        open(HomeScreens.Editor(3, "/b.png"))
        assertEquals(HomeScreens.Editor(3, "/b.png"), entry.toRoute<HomeScreens.Editor>())
        // Confirms the Editor screen's content rendered, not only that its route was pushed.
        compose.onNodeWithText("Ratio").assertIsDisplayed()
        back()
        open(HomeScreens.Settings)
        assertEquals("Settings", screen)
        back()
        open(HomeScreens.WebView("T", "https://example.com/t"))
        assertEquals(HomeScreens.WebView("T", "https://example.com/t"), entry.toRoute<HomeScreens.WebView>())
        back()
        assertEquals("Main", screen)
    }

    // The paywall's route carries the list as encoded JSON, decoded once ("%" survives); its close
    // button (opcode 6) pops it and the view model hears that the paywall closed.
    @Test
    fun paywallGetsTheWholeProductListAndCloses() {
        start()
        val product = PaywallProduct("removebg_weekly", "100% \$4.99", 4990000, true, null, 3, null, "USD", "$")
        open(HomeScreens.Paywall1(listOf(product)))
        assertEquals("Paywall1", screen)
        assertEquals(listOf(product), entry.toRoute<HomeScreens.Paywall1>().paywallProducts)
        compose.onNodeWithText("Subscribe for 100% \$4.99").assertIsDisplayed()
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        assertEquals("Main", screen)
        assertTrue(app.analytics.events.any { it.first == "paywall_closed" })
        // An empty list must also survive the round trip through the route.
        open(HomeScreens.Paywall1(emptyList()))
        assertEquals(emptyList<PaywallProduct>(), entry.toRoute<HomeScreens.Paywall1>().paywallProducts)
    }

    private fun pickImage(resultCode: Int, data: Intent?) {
        compose.onNodeWithText("Pick an image").performClick()
        // Robolectric records the picker intent instead of opening anything. receiveResult then
        // delivers the given result code and data to the activity as if the picker had returned.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        compose.waitForIdle()
    }

    @Test
    fun pickedImageOpensPreEditorAndNoImagePostsAnError() {
        start()
        val uri = Uri.parse("content://media/picked/1")
        // The content URI serves three known bytes, so the copy written for PreEditor can be
        // compared byte for byte.
        shadowOf(app.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        pickImage(Activity.RESULT_OK, Intent().setData(uri))
        val path = entry.toRoute<HomeScreens.PreEditor>().imageFilePath!!
        // The route carries the path of a local file holding the picked bytes, not the content
        // URI.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(path).readBytes())
        back()
        pickImage(Activity.RESULT_CANCELED, null)
        // A cancelled pick with no data posts this error message and leaves Main on top.
        compose.waitUntil { compose.onAllNodesWithText("An error occurred. Please try again.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Main", screen)
    }

    @Test
    fun preEditorGoesOnToTheEditorWithItsPath() {
        start()
        open(HomeScreens.PreEditor("/c.png"))
        compose.onNodeWithText("Edit this image").performClick()
        compose.waitForIdle()
        // A new editing session starts without a project id, so the Editor route carries null
        // along with the same path.
        assertEquals(HomeScreens.Editor(null, "/c.png"), entry.toRoute<HomeScreens.Editor>())
    }

    // The editor's tools on its screen (buttons in screen order): a ratio is chosen, the text dialog's two texts
    // become the caption, and saving stores the project with them and reports it through tag 6.
    @Test
    fun editorToolsWorkOnTheEditorScreen() {
        start()
        open(HomeScreens.Editor(null, "/e.png"))
        fun press(index: Int) {
            // The index counts every Button-role node on screen at that moment. The same index
            // therefore names a different button while the ratio dialog is open than after it
            // closes.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[index].performClick()
            compose.waitForIdle()
        }
        press(0) // Ratio
        compose.onNodeWithText("Choose ratio").assertIsDisplayed()
        press(3) // 16:9 among the five options
        press(7) // Text
        compose.onAllNodes(hasSetTextAction()).apply { get(0).performTextInput("Hello"); get(1).performTextInput("World") }
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Hello").assertIsDisplayed()
        press(3) // Save
        compose.waitUntil { compose.onAllNodesWithText("Project saved successfully").fetchSemanticsNodes().isNotEmpty() }
        // The id 1 is what ProjectRepository assigns when the directory holds no numbered files
        // yet.
        val saved = File(app.filesDir, "projects/1.json").readText()
        // SIXTEEN_TO_NINE is the stored enum name of the ratio chosen above.
        assertTrue("SIXTEEN_TO_NINE" in saved && "Hello" in saved && "World" in saved)
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null when there is none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    @Test
    fun settingsEntryOpensTheWebPageAndANullUrlDoesNotCrash() {
        start()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Privacy policy").performClick()
        compose.waitForIdle()
        assertEquals(HomeScreens.WebView("Privacy policy", "https://example.com/privacy"), entry.toRoute<HomeScreens.WebView>())
        compose.onNodeWithText("Privacy policy").assertIsDisplayed()
        // lastLoadedUrl is recorded by Robolectric's WebView shadow, so no page is actually
        // fetched.
        assertEquals("https://example.com/privacy", shadowOf(activity.window.decorView.webView()).lastLoadedUrl)
        // A null URL must still open the page and show its title rather than crash.
        compose.runOnIdle { activity.homeViewModel.openWebView(null, "No page") }
        compose.waitForIdle()
        compose.onNodeWithText("No page").assertIsDisplayed()
    }

    // A paid purchase from the paywall comes back as a pending event: tag 7, HomeEventCoroutine, opcode 4.
    @Test
    fun purchaseEventIsHandledInTheActivity() {
        start()
        // Makes the app's store report the purchase as paid.
        app.store.paid = true
        compose.onNodeWithText("Go premium").performClick()
        compose.waitForIdle()
        // The button text embeds the first product's price, so the price is read from the route
        // rather than hard-coded.
        val price = entry.toRoute<HomeScreens.Paywall1>().paywallProducts.first().price
        compose.onNodeWithText("Subscribe for $price").performClick()
        // isSubscribed changes only after the purchase event has travelled through the activity,
        // so the test polls for it.
        waitUntil { activity.homeViewModel.uiState.value.isSubscribed }
        assertTrue(app.analytics.events.any { it.first == "purchased" })
    }
}
