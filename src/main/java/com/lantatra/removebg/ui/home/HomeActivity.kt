/*
 * Hosts the home navigation graph and bridges HomeViewModel's flows into it. Navigation requests
 * are collected into an unbounded channel and replayed into the NavController only after the graph
 * exists. Other pending events each get their own coroutine in lifecycleScope. A global snackbar
 * controller feeds the Scaffold's snackbar host, and a destination listener reports every screen
 * change back to the view model.
 */
package com.lantatra.removebg.ui.home

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lantatra.removebg.App
import com.lantatra.removebg.navigation.NavigationData
import com.lantatra.removebg.navigation.graphs.HomeNavGraph
import com.lantatra.removebg.navigation.graphs.routeBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import unnamed.ActionCoroutine
import unnamed.HomeViewModel
import unnamed.MessageDuration
import unnamed.SnackbarController

class HomeActivity : ComponentActivity() {
    /**
     * The factory builds the view model through App, so it shares the application's repositories;
     * viewModels creates it on first access and keeps it across configuration changes.
     */
    val homeViewModel: HomeViewModel by viewModels { viewModelFactory { initializer { (application as App).createHomeViewModel() } } }
    /**
     * Set in the first composition; reading it before setContent has composed throws.
     */
    lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched first, so the view model is made inside it: the coroutines its init launches on the main
        // thread wait in the same event loop until this collector has subscribed, and no launch paywall is lost.
        val routes = Channel<NavigationData>(Channel.UNLIMITED)
        // The unlimited channel buffers routes that arrive before the NavHost exists, so send
        // never suspends and no route is dropped.
        lifecycleScope.launch { homeViewModel.navigation.collect(routes::send) }
        // Each pending event goes through tag 7, which handles it in lifecycleScope.
        lifecycleScope.launch {
            // Each event starts its own coroutine, so a slow handler does not hold up the next
            // event.
            homeViewModel.events.collect { event ->
                lifecycleScope.launch(block = ActionCoroutine(this@HomeActivity, event, null, 7) as suspend CoroutineScope.() -> Unit)
            }
        }
        setContent {
            // remember returns the same controller on each recomposition; the field exposes it to
            // code outside composition.
            val nav = rememberNavController().also { navController = it }
            val snackbar = remember { SnackbarHostState() }
            // Keyed on the host state, so the collector starts once; showSnackbar suspends until
            // the message is dismissed, which makes messages show one after another.
            LaunchedEffect(snackbar) {
                SnackbarController.events.collect {
                    // Only SHORT maps to Short; every other duration becomes Long.
                    val duration = if (it.duration == MessageDuration.SHORT) SnackbarDuration.Short else SnackbarDuration.Long
                    snackbar.showSnackbar(it.message.asString(this@HomeActivity), it.actionLabel, duration = duration)
                }
            }
            DisposableEffect(nav) {
                // Leaving a paywall counts as returning from it; then the shown screen is recorded.
                val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
                    homeViewModel.onScreenResumed()
                    // A route such as a Paywall1 route with its argument template is reported as
                    // Paywall1; a destination with no route still counts as resumed but reports no
                    // screen.
                    destination.route?.let { homeViewModel.onScreenChanged(it.routeBase) }
                }
                nav.addOnDestinationChangedListener(listener)
                // Removing the listener on dispose stops a replaced controller from calling into
                // the view model.
                onDispose { nav.removeOnDestinationChangedListener(listener) }
            }
            // The route loop inside the content runs until this composition is disposed and its
            // effect cancelled; routes not yet read stay in the channel.
            Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
                Box(Modifier.padding(padding)) { HomeNavGraph(nav, homeViewModel, nav) }
                // Started after NavHost has set the graph.
                LaunchedEffect(nav) { for (data in routes) nav.navigate(data.route) }
            }
        }
    }
}
