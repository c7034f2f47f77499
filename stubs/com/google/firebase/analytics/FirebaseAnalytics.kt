// Stand-in for the Firebase Analytics class FirebaseAnalytics: logs events to android.util.Log (can't be reached here).
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Only logs; nothing is recorded or sent, unlike real Firebase Analytics.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "event $name $params")
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, classOverride: String?) {
        Log.d(TAG, "screen $screenName ${classOverride ?: activity.javaClass.simpleName}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        @JvmStatic fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
