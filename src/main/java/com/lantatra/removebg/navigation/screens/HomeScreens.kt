/*
 * Declares serializable navigation destinations for the home flow. Destinations with parameters
 * carry them as properties, so the route and its arguments are serialized together.
 */
package com.lantatra.removebg.navigation.screens

import com.lantatra.removebg.billing.PaywallProduct
import kotlinx.serialization.Serializable

@Serializable
sealed class HomeScreens {
    @Serializable
    data object Main

    @Serializable
    data class Editor(
        val id: Int? = null,
        val imageFilePath: String?=null
    )

    @Serializable
    data object Settings

    @Serializable
    data class PreEditor(
        val imageFilePath: String?=null
    )

    @Serializable
    data class Paywall1(
        val paywallProducts: List<PaywallProduct>
    )

    @Serializable
    data class WebView(
        val title: String,
        val url: String
    )

    /**
     * Only BottomBar and its three nested objects extend HomeScreens.
     */
    @Serializable
    object BottomBar : HomeScreens() {
        @Serializable
        object History : HomeScreens()

        @Serializable
        object Profile : HomeScreens()

        @Serializable
        object ExploreScreen : HomeScreens()
    }

}
