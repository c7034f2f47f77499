// Stand-in for the Crashlytics class CrashlyticsCore: exception reports go to android.util.Log (can't be reached here).
package com.crashlytics.android.core

import android.util.Log

class CrashlyticsCore private constructor() {
    fun logException(e: Throwable) {
        Log.e("Crashlytics", "logException", e)
    }

    companion object {
        private val instance = CrashlyticsCore()
        /**
         * Always this object, whereas the library's getInstance asks Fabric for its kit.
         */
        @JvmStatic fun getInstance(): CrashlyticsCore = instance
    }
}
