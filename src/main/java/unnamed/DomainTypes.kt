/*
 * Gathers small domain types: the home screen state, the purchase-completed event, and paywall and
 * product enums with lookups by their string codes. It also holds period codes in ISO 8601
 * duration form, a currency symbol table, and helpers for price text, accent removal and error
 * logging.
 */
package unnamed

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lantatra.removebg.billing.PaywallProduct
import com.revenuecat.purchases.models.StoreProduct
import java.text.Normalizer

abstract class BaseViewModel : ViewModel()

data class HomeUiState(
    val isMessageVisible: Boolean = false,
    val products: List<PaywallProduct> = emptyList(),
    val isSubscribed: Boolean = false,
    val isRewardAdVisible: Boolean = false
)

// Posted on HomeViewModel.events when the store reports a paid purchase.
class HomePurchaseCompleted(val product: StoreProduct) : PendingEvent

enum class ProcessingState { IDLE }

enum class PaywallSource(val type: String) { HOME("home"), REWARD_AD_DIALOG("reward_ad_dialog") }

enum class PaywallType(val type: String, val paywallName: String) {
    PAYWALL_1("paywall_1", "Paywall 1");

    companion object {
        /**
         * Returns null for a null or unknown type.
         */
        fun fromType(type: String?) = entries.find { it.type == type }
    }
}

enum class SubscriptionProduct(val productId: String) { WEEKLY("removebg_weekly"), ANNUAL("removebg_annual") }

enum class FreeTrialPeriod(val value: String, val freeDay: Int) {
    /**
     * Codes are ISO 8601 durations; freeDay counts a month as 30 days.
     */
    THREE_DAYS("P3D", 3), ONE_WEEK("P1W", 7), TWO_WEEKS("P2W", 14), ONE_MONTH("P1M", 30)
}

enum class SubscriptionPeriod(val iso: String) {
    WEEKLY("P1W"), MONTHLY("P1M"), QUARTERLY("P3M"), SEMI_ANNUAL("P6M"), ANNUAL("P1Y");

    companion object {
        /**
         * Returns null when no period matches, including for a null code.
         */
        fun fromIso(iso: String?) = entries.find { it.iso == iso }
    }
}

object CurrencySymbols {
    val symbols = mapOf(
        "USD" to "$", "EUR" to "€", "GBP" to "£", "TRY" to "₺", "JPY" to "¥", "INR" to "₹",
        "RUB" to "₽", "BRL" to "R$", "KRW" to "₩", "CAD" to "CA$", "AUD" to "A$"
    )
}

// Keeps a price that already shows the symbol; otherwise puts the symbol before its digits.
fun withCurrencySymbol(symbol: String?, price: String?): String = when {
    price == null -> ""
    // For example, "$" with "12.99" gives "$12.99"; "$" with "USD 12.99" drops the letters and
    // space and gives "$12.99"; "€" with "9,99 €" is returned as it is.
    symbol == null || symbol in price -> price
    else -> symbol + price.filter { it.isDigit() || it == '.' || it == ',' }
}

/**
 * NFD splits accented letters into a base letter and combining marks, which \p{Mn} removes, so
 * "café" becomes "cafe".
 */
fun String.removeAccent() = Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "")

object ErrorLogger {
    fun log(message: String) {
        Log.e("ErrorLogger", message)
    }
}
