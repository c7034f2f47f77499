package com.drasavik.facebook.ui.util

import android.app.Activity
import android.content.SharedPreferences
import androidx.e.a.d_2

fun d_2.isFreeUser(): Boolean {
    // Throws a NullPointerException when p() returns null; reads the same prefs file as the
    // Activity version.
    return p()!!.getSharedPreferences(
        "facebook-downloader",
        Activity.MODE_PRIVATE
    ).isFreeUser()
}

fun Activity.isFreeUser(): Boolean {
    return getSharedPreferences("facebook-downloader", Activity.MODE_PRIVATE).isFreeUser()
}

// Users count as free until the flag is stored as false
fun SharedPreferences.isFreeUser(): Boolean =
    getBoolean("is_free_user", true)
