/*
 * Picks the first screen. It shows the app name, reads whether onboarding was completed, and then
 * launches a coroutine that opens home or onboarding.
 */
package com.lantatra.removebg.ui.splash

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.lantatra.removebg.App
import com.lantatra.removebg.R
import com.lantatra.removebg.ui.onboard.OnboardActivity
import kotlinx.coroutines.launch
import unnamed.ActionCoroutine
import unnamed.PreferencesRepositoryImpl
import unnamed.SplashOpenHome
import unnamed.SplashOpenOnboard

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Text(stringResource(R.string.app_name)) }
        val prefs = ((application as App).preferencesRepository as PreferencesRepositoryImpl).prefs
        // A missing key reads as false, so a fresh install goes to onboarding.
        val destination = if (prefs.getBoolean(OnboardActivity.ONBOARDING_DONE, false)) SplashOpenHome else SplashOpenOnboard
        // Tag 16 opens the destination's activity and finishes this one.
        val route = ActionCoroutine(this, null, 16) as suspend (Any?) -> Unit
        // Started in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch { route(destination) }
    }
}
