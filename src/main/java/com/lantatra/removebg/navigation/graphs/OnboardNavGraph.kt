/*
 * Builds the onboarding navigation host, which opens on the Onboard screen and can also show
 * HelpUsGrow. Both screens get the AppNavigator, not the NavHostController. Four private helpers
 * set the host's default transitions: going forward slides content up, going back slides it down,
 * each over 550 ms.
 */
package com.lantatra.removebg.navigation.graphs

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.lantatra.removebg.navigation.screens.OnboardScreens
import unnamed.AppNavigator
import unnamed.HelpUsGrowScreen
import unnamed.OnboardScreen

@Composable
fun OnboardNavGraph(navHostController: NavHostController, navController: AppNavigator){

    // The start destination is the serializable Onboard object itself, so a
    // composable<OnboardScreens.Onboard> entry must stay in the builder below, or the host has no
    // registered start route.
    NavHost(
        navController = navHostController,
        startDestination = OnboardScreens.Onboard,
        enterTransition = { defaultEnterTransition() },
        exitTransition = { defaultExitTransition() },
        popEnterTransition = { defaultPopEnterTransition() },
        popExitTransition = { defaultPopExitTransition() },
    ) {

        composable<OnboardScreens.Onboard>{ OnboardScreen(navController, null) }

        composable<OnboardScreens.HelpUsGrow>{ HelpUsGrowScreen(navController) }

    }

}

/**
 * Enter and exit both slide Up, so on a push the new screen rises from below while the old one
 * leaves through the top; the pop pair below uses Down to reverse that motion.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultEnterTransition(): EnterTransition =
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(550))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultExitTransition(): ExitTransition =
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(550))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultPopEnterTransition(): EnterTransition =
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Down, tween(550))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultPopExitTransition(): ExitTransition =
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, tween(550))
