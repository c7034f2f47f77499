// Stand-in for the anjlab billing library class BillingProcessor: answers unpaid unless a test serves a bought product (Play billing can't be reached here).
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The library's constructor also takes a license key; this one does not.
 */
class BillingProcessor(context: Context, private val handler: IBillingHandler) {
    /**
     * The library's handler also has onPurchaseHistoryRestored, and its onProductPurchased also
     * receives transaction details.
     */
    interface IBillingHandler {
        fun onBillingInitialized()
        fun onProductPurchased(productId: String)
        fun onBillingError(errorCode: Int, error: Throwable?)
    }

    private val main = Handler(Looper.getMainLooper())

    fun initialize() {
        main.post { handler.onBillingInitialized() }
    }

    fun getPurchaseListingDetails(productId: String): SkuDetails? =
        prices[productId]?.let { SkuDetails(productId, it) }

    fun isPurchased(productId: String): Boolean = productId in bought

    /** The flow ends with a purchase only for a product a test served as bought; else the user cancels. */
    fun purchase(activity: Activity, productId: String): Boolean {
        main.post {
            if (isPurchased(productId)) handler.onProductPurchased(productId)
            else handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null)
        }
        return true
    }

    companion object {
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        private val prices = HashMap<String, String>()
        private val bought = HashSet<String>()

        /** Tests only: a product's details (null priceText = none) and whether it is bought. */
        fun serve(productId: String, priceText: String?, purchased: Boolean) {
            if (priceText == null) prices.remove(productId) else prices[productId] = priceText
            if (purchased) bought.add(productId) else bought.remove(productId)
        }
    }
}
