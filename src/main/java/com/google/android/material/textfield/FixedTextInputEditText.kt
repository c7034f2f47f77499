/*
 * Returns the edit text's hint. On versions before P, it reads TextView's own stored hint field by
 * reflection instead of using the TextInputEditText override. If the reflection throws, it falls
 * back to that override.
 */
package com.google.android.material.textfield

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView

class FixedTextInputEditText(context: Context, set: AttributeSet?) : TextInputEditText(context, set) {

    override fun getHint(): CharSequence? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            super.getHint()
        } else {
            try {
                getSuperHintHack()
            } catch (e: Exception) {
                super.getHint()
            }
        }
    }

    // Reads the hint stored in TextView's private mHint field
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    private fun getSuperHintHack(): CharSequence? {
        val hintField = TextView::class.java.getDeclaredField("mHint")
        hintField.isAccessible = true
        // The indexing is Field.get on this view; a null or non-CharSequence value makes the
        // method return null.
        val hint = hintField[this]
        return if (hint is CharSequence) hint else null
    }

}
