/*
 * Draws the two onboarding pages. OnboardScreen shows a title, a description and a button that
 * navigates to OnboardScreens.HelpUsGrow. HelpUsGrowScreen builds its page from
 * ComposeContentLambda once per navigator and renders it with zero padding. Its callbacks send
 * OnboardNavigateHome or OnboardRequestReview to the navigator's onEvent.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantatra.removebg.R
import com.lantatra.removebg.navigation.screens.OnboardScreens

@Composable
fun OnboardScreen(navController: AppNavigator, modifier: Modifier?) {
    // A null modifier falls back to Modifier. Children sit 16 dp apart, and the group is centred
    // both ways inside 24 dp of padding.
    Column(
        (modifier ?: Modifier).fillMaxSize().padding(24.dp),
        Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.onboard_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.onboard_description))
        Button({ navController.navController.navigate(OnboardScreens.HelpUsGrow) }) { Text(stringResource(R.string.onboard_next)) }
    }
}

// The Help-us-grow page is ComposeContentLambda opcode 0. onContinue is passed as Any so the
// (context, payload) constructor keeps onSkip as the skip action.
@Composable
fun HelpUsGrowScreen(navController: AppNavigator) {
    // Keyed on navController, so the page and its two callbacks are rebuilt only when the
    // navigator changes, not on every recomposition.
    val page = remember(navController) {
        val onSkip = { navController.onEvent(OnboardNavigateHome) }
        val onContinue: Any = { navController.onEvent(OnboardRequestReview) }
        ComposeContentLambda(onSkip, onContinue, 0)
    }
    RecordedContent { composer, changed -> page.invoke(PaddingValues.Zero, composer, changed) }
}
