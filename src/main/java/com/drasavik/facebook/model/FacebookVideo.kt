/*
 * An immutable record of one video: its title, saved path, source URL and thumbnail URL.
 */
package com.drasavik.facebook.model

data class FacebookVideo(
    val title: String,
    val path: String,
    val url: String,
    val imageUrl: String
) {
    private constructor() : this("", "", "", "")
}
