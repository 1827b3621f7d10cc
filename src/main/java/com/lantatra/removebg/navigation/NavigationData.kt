package com.lantatra.removebg.navigation

// A route object for the home nav controller to navigate to.
data class NavigationData(val route: Any)
