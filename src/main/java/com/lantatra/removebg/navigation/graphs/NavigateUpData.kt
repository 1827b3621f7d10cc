/*
 * Groups a nav graph, a string key and an untyped value into one immutable record.
 */
package com.lantatra.removebg.navigation.graphs

import androidx.navigation.NavGraph

data class NavigateUpData(
    val backStackNavGraph: NavGraph,
    val key: String,
    val value: Any,
)
