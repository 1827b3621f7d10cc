/*
 * Serializable route keys for the onboarding graph; WebView carries its url as a route argument.
 */
package com.lantatra.removebg.navigation.screens

import kotlinx.serialization.Serializable

@Serializable
sealed class OnboardScreens{

    @Serializable
    data object Onboard : OnboardScreens()

    @Serializable
    data class WebView(val url: String) : OnboardScreens()

    @Serializable
    data object HelpUsGrow : OnboardScreens()

}
