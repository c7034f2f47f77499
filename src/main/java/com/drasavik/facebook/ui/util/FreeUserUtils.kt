/*
 * Three readers of one is_free_user flag, which BaseActivity sets to false after a purchase; the
 * Fragment and Activity versions only open the same preferences file and pass it on.
 */
package com.drasavik.facebook.ui.util

import android.app.Activity
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

fun Fragment.isFreeUser(): Boolean {
    // Throws a NullPointerException when activity is null; reads the same prefs file as the
    // Activity version.
    return activity!!.getSharedPreferences(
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
