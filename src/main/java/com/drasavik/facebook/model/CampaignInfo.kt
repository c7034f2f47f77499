/*
 * Holds a discount campaign's settings and decides whether the campaign has lapsed by comparing
 * its dd-MM-yyyy expiry date with the current time.
 */
package com.drasavik.facebook.model

import android.annotation.SuppressLint
import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

data class CampaignInfo(
    val discountPercent: Int = 0,
    val originalProductId: String = "com.fbvd.original_price",
    val expirationDate: String = "1-1-2019" // dd-MM-yyyy
) {

    @SuppressLint("SimpleDateFormat")
    fun isExpired(): Boolean {
        if (TextUtils.isEmpty(expirationDate)) return true
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        return try {
            val expirationDate: Date = dateFormat.parse(this.expirationDate)
            // The parsed date is midnight in the default time zone at the start of that day, so
            // "1-1-2019" counts as expired from 00:00 on 1 January 2019.
            Date().after(expirationDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            // An empty or unparseable date counts as expired.
            true
        }
    }

}
