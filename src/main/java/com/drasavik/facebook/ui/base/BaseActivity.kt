/*
 * Every activity built on this gets the preferences file and a billing client, both set up in
 * onCreate. When billing is ready, onBillingInitialized first restores a past purchase. It then
 * reads the listing details of the ad-removal product and of the campaign's original-price
 * product, and only then calls loadCampaignConfig for subclasses. A purchase sets is_free_user to
 * false, the flag that the isFreeUser helpers read.
 */
package com.drasavik.facebook.ui.base

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.drasavik.facebook.model.CampaignInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds the app's preferences, a main-thread coroutine scope and the billing of going ad-free.
 */
abstract class BaseActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope or its other
     * children.
     */
    private val job = SupervisorJob()

    /**
     * Runs on the main thread and is cancelled when the activity is destroyed.
     */
    val uiScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences

    /**
     * Billing details of the product that shows the price before the discount, and of the one that
     * is bought. Null until billing has answered, or when it knows no such product.
     */
    var originalSkuDetails: SkuDetails? = null
    var productSkuDetails: SkuDetails? = null

    private lateinit var billingProcessor: BillingProcessor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
        // The activity serves as both the context and the IBillingHandler, so billing callbacks
        // arrive on the overrides below.
        billingProcessor = BillingProcessor(this, this)
        billingProcessor.initialize()
    }

    /**
     * Called once the remote config and the products' billing details are there.
     */
    open fun loadCampaignConfig() {
    }

    /**
     * Starts the purchase of going ad-free.
     */
    fun redirectToGoPremiumPage() {
        billingProcessor.purchase(this, PRODUCT_REMOVE_ADS)
    }

    override fun onBillingInitialized() {
        // A product bought earlier, or on another device, is restored here.
        if (billingProcessor.isPurchased(PRODUCT_REMOVE_ADS)) {
            onProductPurchased(PRODUCT_REMOVE_ADS)
        }
        productSkuDetails = billingProcessor.getPurchaseListingDetails(PRODUCT_REMOVE_ADS)
        // The campaign names the product that shows the price before the discount.
        val campaign = FirebaseRemoteConfig.getInstance().getString("campaign_configuration")
        // An empty remote value falls back to CampaignInfo's default id. A non-empty one must be
        // JSON holding original_price_product_id, or JSONObject or getString throws.
        val originalProductId = if (campaign.isEmpty()) CampaignInfo().originalProductId
            else JSONObject(campaign).getString("original_price_product_id")
        originalSkuDetails = billingProcessor.getPurchaseListingDetails(originalProductId)
        // This runs last, after both detail fields are set, so overrides can read them.
        loadCampaignConfig()
    }

    override fun onProductPurchased(productId: String) {
        preferences.edit {
            // false is what the isFreeUser helpers read as a paying user; until it is stored they
            // default to free.
            putBoolean("is_free_user", false)
        }
        // The options menu is rebuilt, so onCreateOptionsMenu runs again with the new flag.
        invalidateOptionsMenu()
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Timber.d("Billing error: $errorCode")
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    companion object {
        const val PRODUCT_REMOVE_ADS = "com.fbvd.remove_ads"
    }
}
