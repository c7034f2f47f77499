package com.drasavik.facebook

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Loads covers and thumbnails into image views; Glide does the work.
 */
object ImageLoader {
    fun with(context: Context): RequestManager = Glide.with(context)
}
