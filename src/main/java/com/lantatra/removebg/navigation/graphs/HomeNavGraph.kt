/*
 * Builds the home navigation host, a NavHost that starts at HomeScreens.Main. Each destination
 * renders one screen composable with the shared HomeViewModel and reads its typed route arguments
 * from the back stack entry. Paywall1 carries a list of PaywallProduct, which a custom NavType
 * moves through routes and bundles as JSON. All four transition lambdas go through one set of
 * helpers, so Paywall1 slides vertically and other moves slide horizontally, each over 400 ms.
 */
package com.lantatra.removebg.navigation.graphs

import android.net.Uri
import android.os.Bundle
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.lantatra.removebg.billing.PaywallProduct
import unnamed.HomeViewModel
import com.lantatra.removebg.navigation.screens.HomeScreens
import com.lantatra.removebg.screens.EditorScreen
import com.lantatra.removebg.screens.MainScreen
import com.lantatra.removebg.screens.PaywallScreen
import com.lantatra.removebg.screens.PreEditorScreen
import com.lantatra.removebg.screens.SettingsScreen
import com.lantatra.removebg.screens.WebViewScreen
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

/**
 * navHostController drives this NavHost, while navController is only handed on to MainScreen.
 */
@Composable
fun HomeNavGraph(
    navHostController: NavHostController,
    viewModel: HomeViewModel,
    navController: NavController,
) {
    NavHost(
        navController = navHostController,
        startDestination = HomeScreens.Main,
        enterTransition = { navEnterTransition() },
        exitTransition = { navExitTransition() },
        popEnterTransition = { navPopEnterTransition() },
        popExitTransition = { navPopExitTransition() },
    ) {
        registerDestinations(viewModel, navController)
    }
}

/**
 * Enter and exit decide from the entry being shown (targetState), while pop enter and pop exit
 * decide from the entry being left (initialState).
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.navEnterTransition(): EnterTransition =
    defaultEnterTransition(targetState)

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navExitTransition(): ExitTransition =
    defaultExitTransition(targetState)

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopEnterTransition(): EnterTransition =
    defaultPopEnterTransition(initialState)

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopExitTransition(): ExitTransition =
    defaultPopExitTransition(initialState)

/**
 * Each destination is keyed by its route class, and the content wrappers below only forward the
 * view model and the decoded route.
 */
private fun NavGraphBuilder.registerDestinations(
    viewModel: HomeViewModel,
    navController: NavController
) {
    composable<HomeScreens.Main> { MainScreenContent(viewModel, navController) }
    composable<HomeScreens.PreEditor> { entry -> PreEditorScreenContent(viewModel, entry) }
    composable<HomeScreens.Editor> { entry -> EditorScreenContent(viewModel, entry) }
    composable<HomeScreens.Settings> { SettingsScreenContent(viewModel) }

    // Passes the paywall product list as a JSON string argument.
    val paywallProductsNavType = object : NavType<List<PaywallProduct>>(isNullableAllowed = false) {
        // put and get store the list in a Bundle as the same JSON text that routes carry, so both
        // paths share one format.
        override fun put(bundle: Bundle, key: String, value: List<PaywallProduct>) =
            bundle.putString(key, Json.encodeToString(ListSerializer(PaywallProduct.serializer()), value))

        // A missing key or an empty string gives an empty list without calling the decoder, but
        // malformed non-empty JSON still makes decodeFromString throw.
        override fun get(bundle: Bundle, key: String): List<PaywallProduct> =
            bundle.getString(key)?.takeIf { it.isNotEmpty() }?.let { Json.decodeFromString(ListSerializer(PaywallProduct.serializer()), it) }.orEmpty()

        // The JSON is URI-encoded so its quotes, braces and slashes don't break the route string.
        // Navigation decodes it again before handing it to parseValue.
        override fun serializeAsValue(value: List<PaywallProduct>): String =
            Uri.encode(Json.encodeToString(ListSerializer(PaywallProduct.serializer()), value))

        // Receives JSON that Navigation has already URI-decoded, and malformed text throws a
        // SerializationException.
        override fun parseValue(value: String): List<PaywallProduct> =
            Json.decodeFromString(ListSerializer(PaywallProduct.serializer()), value)
    }

    // typeMap makes Navigation use the custom NavType for the route's List<PaywallProduct>
    // property, because Navigation has no built-in NavType for that list type.
    composable<HomeScreens.Paywall1>(
        typeMap = mapOf(typeOf<List<PaywallProduct>>() to paywallProductsNavType),
    ) { entry -> PaywallScreenContent(viewModel, entry) }

    composable<HomeScreens.WebView> { entry -> WebViewScreenContent(viewModel, entry) }
}

@Composable
private fun MainScreenContent(
    viewModel: HomeViewModel,
    navController: NavController,
) {
    MainScreen(
        viewModel = viewModel,
        navHostController = navController,
    )
}

@Composable
private fun PreEditorScreenContent(
    viewModel: HomeViewModel,
    entry: NavBackStackEntry,
) {
    PreEditorScreen(
        navArgs = entry.toRoute(),
        viewModel = viewModel,
    )
}

@Composable
private fun EditorScreenContent(
    viewModel: HomeViewModel,
    entry: NavBackStackEntry,
) {
    EditorScreen(
        navArgs = entry.toRoute(),
        viewModel = viewModel,
    )
}

@Composable
private fun SettingsScreenContent(
    viewModel: HomeViewModel,
) {
    SettingsScreen(
        viewModel = viewModel,
    )
}

@Composable
private fun PaywallScreenContent(
    viewModel: HomeViewModel,
    entry: NavBackStackEntry,
) {
    PaywallScreen(
        viewModel = viewModel,
        navArgs = entry.toRoute(),
    )
}

@Composable
private fun WebViewScreenContent(
    viewModel: HomeViewModel,
    entry: NavBackStackEntry,
) {
    WebViewScreen(
        viewModel = viewModel,
        navArgs = entry.toRoute(),
    )
}

/**
 * For example, going from Main to Paywall1 slides Paywall1 up over 400 ms, while Main gets
 * ExitTransition.None and stays put beneath it.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultEnterTransition(
    targetState: NavBackStackEntry,
): EnterTransition = if (isSpecialScreen(targetState)) {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = tween(400))
} else {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(400))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultExitTransition(
    targetState: NavBackStackEntry,
): ExitTransition = if (isSpecialScreen(targetState)) {
    ExitTransition.None
} else {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(400))
}

/**
 * Popping mirrors this: leaving Paywall1 shows the revealed screen with no animation, and other
 * pops slide right, opposite to the left slide of a push.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultPopEnterTransition(
    initialState: NavBackStackEntry,
): EnterTransition = if (isSpecialScreen(initialState)) {
    EnterTransition.None
} else {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(400))
}

/**
 * This receives the pop's initialState, which is the entry being removed, despite the parameter
 * name, so Paywall1 slides down as it leaves.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultPopExitTransition(
    targetState: NavBackStackEntry,
): ExitTransition = if (isSpecialScreen(targetState)) {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, animationSpec = tween(400))
} else {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(400))
}

// Screens that slide in vertically instead of horizontally.
private fun isSpecialScreen(entry: NavBackStackEntry): Boolean =
    listOf(HomeScreens.Paywall1::class.simpleName).contains(entry.destination.route?.routeBase)
