// Stand-in for the anjlab billing library class SkuDetails: a product's listing (can't be reached here).
package com.anjlab.android.iab.v3

/**
 * The library's SkuDetails, read from JSON, holds more fields, such as title and price value.
 */
data class SkuDetails(val productId: String, val priceText: String)
