// Stand-in for the Firebase class FirebaseApp: the default app holding the context and per-app state (can't be reached here).
package com.google.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseApp private constructor(val applicationContext: Context) {
    /** Per-app state: this app's remote config, made on first use. */
    internal var remoteConfig: FirebaseRemoteConfig? = null

    companion object {
        /**
         * Replaced on every initializeApp call, dropping the old remote config; real Firebase
         * keeps the first default app.
         */
        private var default: FirebaseApp? = null

        /** Each call makes a fresh default app. */
        @JvmStatic fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext ?: context).also { default = it }

        @JvmStatic fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("FirebaseApp is not initialized")
    }
}
