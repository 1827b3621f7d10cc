/*
 * Checks the start-up path under Robolectric: where SplashActivity sends a first run and a
 * returning user, and how the Help-us-grow page leaves for HomeActivity by Skip or by Rate us.
 * Routing is judged by the class name of the next started activity. Onboarding completion is
 * judged by the ONBOARDING_DONE flag in the app's preferences.
 */
package com.lantatra.removebg.ui

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lantatra.removebg.App
import com.lantatra.removebg.ui.home.HomeActivity
import com.lantatra.removebg.ui.onboard.OnboardActivity
import com.lantatra.removebg.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PreferencesRepositoryImpl
import unnamed.waitUntil

@RunWith(RobolectricTestRunner::class)
class StartupFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * These are the same SharedPreferences the app reads, so a flag written here changes what the
     * next splash launch does.
     */
    private val prefs = (ApplicationProvider.getApplicationContext<App>().preferencesRepository as PreferencesRepositoryImpl).prefs

    /**
     * Robolectric hands out each started intent once; this returns null when the activity started
     * nothing.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className

    // The splash screen is routed by tag 16 and finishes either way.
    private fun splashTarget(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Routing finishes asynchronously, so the test waits for the splash to finish before
        // asking what it started.
        waitUntil { splash.isFinishing }
        return splash.started()
    }

    @Test
    fun splashOpensOnboardingOnFirstRunAndHomeOnceOnboardingEnded() {
        assertEquals(OnboardActivity::class.java.name, splashTarget())
        // commit is synchronous, so the flag is in place before the second splash launch reads it.
        prefs.edit().putBoolean(OnboardActivity.ONBOARDING_DONE, true).commit()
        assertEquals(HomeActivity::class.java.name, splashTarget())
    }

    private fun helpUsGrowPage(): OnboardActivity {
        lateinit var activity: OnboardActivity
        ActivityScenario.launch(OnboardActivity::class.java).onActivity { activity = it }
        // Moves from the first onboarding page to the Help-us-grow page.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Help us grow").assertIsDisplayed()
        return activity
    }

    @Test
    fun skipOnHelpUsGrowEndsOnboardingIntoHome() {
        val activity = helpUsGrowPage()
        compose.onNodeWithText("Skip").performClick()
        waitUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, activity.started())
        // Skipping still marks onboarding as done, so the next splash launch routes straight to
        // home, as the first test shows.
        assertTrue(prefs.getBoolean(OnboardActivity.ONBOARDING_DONE, false))
    }

    // Without the Play Store the review request fails at once; its listener still moves on to home.
    @Test
    fun rateButtonTakesTheReviewErrorPathAndGoesHome() {
        val activity = helpUsGrowPage()
        compose.onNodeWithText("Rate us").performClick()
        waitUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, activity.started())
    }
}
