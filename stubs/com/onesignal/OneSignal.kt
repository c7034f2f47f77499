// Stand-in for the OneSignal push SDK class OneSignal: start-up only, logged (can't be reached here).
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    @JvmStatic fun startInit(context: Context): Builder = Builder()

    class Builder {
        private var display = OSInFocusDisplayOption.InAppAlert
        private var unsubscribe = false
        fun inFocusDisplaying(option: OSInFocusDisplayOption): Builder = apply { display = option }
        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder = apply { unsubscribe = set }
        // Only logs the options; nothing registers for push, unlike the real SDK.
        fun init() {
            Log.d("OneSignal", "init display=$display unsubscribe=$unsubscribe")
        }
    }
}
