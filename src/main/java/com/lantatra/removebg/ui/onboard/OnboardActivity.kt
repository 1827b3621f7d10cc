/*
 * Runs the onboarding navigation graph and handles its events. Screens get an AppNavigator that
 * sends every event back to onEvent. For the go-home event, onEvent first stores the
 * onboarding-done flag, then hands each event to a coroutine. The review flow's completion also
 * ends in onEvent as a go-home event.
 */
package com.lantatra.removebg.ui.onboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.lantatra.removebg.App
import com.lantatra.removebg.navigation.graphs.OnboardNavGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.ActionCoroutine
import unnamed.AppNavigator
import unnamed.OnboardNavigateHome
import unnamed.PendingEvent
import unnamed.PreferencesRepositoryImpl

class OnboardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            // Tied to this controller by remember, so the navigator is rebuilt only if the
            // controller changes.
            OnboardNavGraph(navController, remember(navController) { AppNavigator(navController, ::onEvent) })
        }
    }

    // Going home ends onboarding: the flag is stored, then tag 11 hands the event to tag 10.
    fun onEvent(event: PendingEvent) {
        if (event == OnboardNavigateHome) {
            ((application as App).preferencesRepository as PreferencesRepositoryImpl).editor()
                .putBoolean(ONBOARDING_DONE, true).commit()
        }
        lifecycleScope.launch(block = ActionCoroutine(this, event, null, 11) as suspend CoroutineScope.() -> Unit)
    }

    // The review flow's completion listener: onboarding goes on to home.
    fun onReviewFlowFinished() = onEvent(OnboardNavigateHome)

    companion object {
        // The preference key SplashActivity reads to skip onboarding.
        const val ONBOARDING_DONE = "onboardingCompleted"
    }
}
