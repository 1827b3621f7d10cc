/*
 * Wires purchases to the rest of the app. BillingManager owns a main-thread scope and a state flow
 * of active subscriptions. A query starts a coroutine, and the store's answer comes back through
 * ListenerLambda, which relaunches on the same scope to hand the list to the callback that
 * overwrites the flow. ListenerLambda also serves as the review flow's completion listener.
 * RcBillingHelper finds a loaded store product by its Google product id and buys it.
 */
package unnamed

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.lantatra.removebg.ui.onboard.OnboardActivity
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.googleProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

typealias PurchasesCallback = (List<*>) -> Unit

class BillingManager(val billingClient: StoreBillingClient?) {
    val scope = MainScope()
    /**
     * Starts empty and is replaced whole on each answer, so collectors only ever see the latest
     * list.
     */
    val activeSubscriptions = MutableStateFlow<List<*>>(emptyList<Any>())

    // Queries active subscriptions (tag 2); the answer reaches the callback through tag 1.
    fun queryActiveSubscriptions() {
        val callback: PurchasesCallback = { activeSubscriptions.value = it }
        scope.launch(block = ActionCoroutine(this, callback, null, 2) as suspend CoroutineScope.() -> Unit)
    }
}

class PurchasesQueryParamsBuilder(flags: Int) {
    var productType = ""

    fun build(): QueryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build()
}

// Tag 1: hands the queried purchases to the callback (owner: BillingManager, target: PurchasesCallback).
// Tag 26: the review flow ended (target: OnboardActivity).
class ListenerLambda(private val owner: Any?, private val target: Any?, private val tag: Int) :
    PurchasesResponseListener, OnCompleteListener<Any?> {
    /**
     * Copies the purchase list into an ArrayList before passing it on.
     */
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) = run(ArrayList(purchases))

    override fun onComplete(task: Task<Any?>) = run(task)

    private fun run(arg: Any?) {
        // Any tag other than 1 is handled as the review completion, so the target must then be an
        // OnboardActivity or the cast throws.
        when (tag) {
            1 -> (owner as BillingManager).scope.launch(block = ActionCoroutine(target, arg, null, 1) as suspend CoroutineScope.() -> Unit)
            else -> (target as OnboardActivity).onReviewFlowFinished()
        }
    }
}

class RcBillingHelper(private val store: StoreBillingClient) {
    /**
     * Linear search by id; a product with no Google product, or an id not loaded yet, gives null.
     */
    fun getStoreProduct(productId: String): StoreProduct? = store.products.find { it.googleProduct?.productId == productId }

    fun purchase(product: StoreProduct) = store.purchase(product)
}

class PaywallProductMapper(val billingHelper: RcBillingHelper)
