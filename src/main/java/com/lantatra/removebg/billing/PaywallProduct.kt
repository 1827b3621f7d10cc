/*
 * Holds a serializable store product for the paywall: price text and micros amount, subscription
 * and intro-offer details, and a helper that turns the price text into a number.
 */
package com.lantatra.removebg.billing

import kotlinx.serialization.Serializable
import unnamed.SubscriptionPeriod
import unnamed.ErrorLogger

@Serializable
data class PaywallProduct(
    val productId: String,
    val price: String,
    val amountMicrosPrice: Long,
    val isSubscription: Boolean,
    val introOffer: PaywallProductIntroOffer? = null,
    val freeTrialPeriod: Int? = null,
    val subscriptionPeriod: SubscriptionPeriod?,
    val currency: String,
    val currencySymbol: String?
) {

    /**
     * True whenever a trial period is set, including zero.
     */
    fun hasFreeTrial() = freeTrialPeriod != null

    fun hasIntroOffer() = introOffer != null

    // Strips everything but the digits from the formatted price and parses what is left
    fun getFormatOneTimeProductPrice() : Double{
        return try {
            // Separators are removed rather than parsed, so "$4.99" becomes "499" and yields
            // 499.0.
            this.price.replace("[^\\d,|\\d.]".toRegex(), "")
            .replace(",", "").replace(".","").toDouble()
        }catch (e:Exception){
            ErrorLogger.log(e.message?:"")
            // Text left without digits, such as an empty price, lands here and yields 0.0.
            0.0
        }
    }


}
