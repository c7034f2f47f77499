/*
 * Shows short toasts at the bottom, offset 185 pixels upward, from either text or a string
 * resource.
 */
package com.drasavik.facebook.ui.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.BOTTOM, 0, 185)
        show()
    }
}

/**
 * Resource id variant of the overload above.
 */
fun Context.showToast(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.BOTTOM, 0, 185)
        show()
    }
}
