/*
 * Shows a discount offer in the shared bottom sheet style. The caller sets the price strings,
 * campaign info and purchase callback, and onViewCreated copies them into the views once.
 */
package com.drasavik.facebook.ui.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.drasavik.facebook.model.CampaignInfo
import kotlinx.android.synthetic.main.fragment_sale_off.*

class SaleOffSheet : BaseBottomSheet() {
    var onPurchase: () -> Unit = {}

    // These are read only in onViewCreated, so they must be set before the sheet's view is
    // created; later changes don't reach the views.
    var realPrice: String = ""
    var originalPrice: String = ""
    var discountInfo: CampaignInfo = CampaignInfo()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sale_off, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Here onPurchase runs before dismiss().
        btnPurchase.setOnClickListener {
            onPurchase()
            dismiss()
        }

        // The label and the price are joined with no separator between them.
        tvOriginalPrice.text =
            "${getString(R.string.original_price)}$originalPrice"
        tvRealPrice.text = realPrice
        // A discountPercent of 30 shows as "30% off".
        tvDiscountPercent.text =
            "${discountInfo.discountPercent}% off"
        tvExpiration.text =
            "${getString(R.string.expiration_date)}${discountInfo.expirationDate}"

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
