package unnamed

import androidx.navigation.NavController

interface PendingEvent

sealed interface OnboardEvent : PendingEvent
object OnboardNavigateHome : OnboardEvent
object OnboardRequestReview : OnboardEvent

sealed interface SplashDestination
object SplashOpenHome : SplashDestination
object SplashOpenOnboard : SplashDestination

// What onboarding screens use: their nav controller and the activity's event handler.
class AppNavigator(val navController: NavController, val onEvent: (PendingEvent) -> Unit)
