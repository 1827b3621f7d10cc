// Stand-in for the Google Play store behind RevenueCat and Play Billing: catalogue from stubs/store/catalogue.json, unpaid unless a test sets paid.
package unnamed

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.googleProduct
import org.json.JSONArray
import org.json.JSONObject

class StoreBillingClient {
    var paid = false
    private val purchases = mutableListOf<Purchase>()

    // Play's product details JSON, parsed by Play Billing and converted by RevenueCat's own (internal) conversion.
    @Suppress("UNCHECKED_CAST")
    val products: List<StoreProduct> by lazy {
        val json = JSONArray(javaClass.getResource("/store/catalogue.json")!!.readText())
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
        Class.forName("com.revenuecat.purchases.google.StoreProductConversionsKt").getMethod("toStoreProducts", List::class.java)
            .invoke(null, (0 until json.length()).map { details.newInstance(json.getJSONObject(it).toString()) }) as List<StoreProduct>
    }

    @Synchronized
    fun purchase(product: StoreProduct): Boolean {
        if (paid) {
            val id = product.googleProduct?.productId
            purchases += Purchase(JSONObject().put("orderId", "order-${purchases.size + 1}").put("productId", id)
                .put("productIds", JSONArray().put(id)).put("purchaseState", 1).toString(), "")
        }
        return paid
    }

    /**
     * params is ignored, so every recorded purchase comes back whatever product type it asks for,
     * unlike Play Billing, which returns only purchases of the requested type.
     */
    @Synchronized
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases.toList())
    }
}
