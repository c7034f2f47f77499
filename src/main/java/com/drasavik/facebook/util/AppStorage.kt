/*
 * Returns the FacebookDownloader folder under external storage and creates it if it is absent; the
 * result of the creation is not checked.
 */
package com.drasavik.facebook.util

import android.os.Environment
import java.io.File

class AppStorage {
    companion object {
        fun getDownloadFolder(): File =
            File(Environment.getExternalStorageDirectory(), "/FacebookDownloader").apply {
                if (!exists()) mkdir()
            }
    }

}
