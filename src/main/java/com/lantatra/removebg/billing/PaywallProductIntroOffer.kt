/*
 * Holds a serializable introductory offer: its price text, currency-coded price and period.
 */
package com.lantatra.removebg.billing

import kotlinx.serialization.Serializable
import unnamed.SubscriptionPeriod

@Serializable
data class PaywallProductIntroOffer(
    val price: String?,
    val priceWithCurrencyCode: String?,
    val subscriptionPeriod: SubscriptionPeriod?
)
