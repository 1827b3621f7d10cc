/*
 * Checks PaywallProduct's price parsing and its trial and intro-offer flags, using products built
 * with fixed values for every other field.
 */
package com.lantatra.removebg.billing

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallProductTest {
    private fun product(price: String, trial: Int? = null, offer: PaywallProductIntroOffer? = null) =
        PaywallProduct("id", price, 0, true, offer, trial, null, "USD", "$")

    @Test
    fun oneTimePriceCountsHundredthsAndFailsToZero() {
        // Expected values are in hundredths. "$4.99" gives 499 and "1,299.99 TL" gives 129999,
        // with the symbol, the grouping comma and the currency text dropped; "free" gives 0.
        assertEquals(499.0, product("\$4.99").getFormatOneTimeProductPrice(), 0.0)
        assertEquals(129999.0, product("1,299.99 TL").getFormatOneTimeProductPrice(), 0.0)
        assertEquals(0.0, product("free").getFormatOneTimeProductPrice(), 0.0)
    }

    @Test
    fun trialAndOfferChecks() {
        assertEquals(listOf(false, false), product("$1").let { listOf(it.hasFreeTrial(), it.hasIntroOffer()) })
        // An offer whose fields are all null still counts as an intro offer.
        assertEquals(listOf(true, true), product("$1", 3, PaywallProductIntroOffer(null, null, null)).let { listOf(it.hasFreeTrial(), it.hasIntroOffer()) })
    }
}
