package com.lantatra.removebg.navigation.graphs

// The route class's simple name: "pkg.HomeScreens.Paywall1/{paywallProducts}" gives "Paywall1".
val String.routeBase: String
    get() = substringBefore('/').substringBefore('?').substringAfterLast('.')
