// Stand-in for the Firebase Remote Config class FirebaseRemoteConfig: defaults plus values a test serves (can't be reached here).
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = HashMap<String, String>()
    private val server = HashMap<String, String>()
    private val fetched = HashMap<String, String>()
    private val active = HashMap<String, String>()

    /** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    fun setDefaults(resourceId: Int) {
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "entry") { key = null; value = null }
                }
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text.trim()
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) defaults[key] = value ?: ""
                    tag = null
                }
            }
        }
        parser.close()
    }

    /**
     * Completes at once without any network call; it fetches only what serve set.
     */
    fun fetch(): Task<Void> {
        fetched.putAll(server)
        return Tasks.forResult<Void>(null)
    }

    /** Also takes the served values, so serve() + activateFetched() is enough. */
    fun activateFetched(): Boolean {
        fetched.putAll(server)
        // Merges and never clears, so keys from earlier activations remain; the real class
        // replaces the active values.
        active.putAll(fetched)
        // True whenever anything was ever fetched, even on a repeat call the real class answers
        // false.
        return fetched.isNotEmpty()
    }

    fun getBoolean(key: String): Boolean = when (value(key)?.trim()?.lowercase()) {
        "1", "true", "t", "yes", "y", "on" -> true
        else -> false
    }

    fun getLong(key: String): Long = value(key)?.trim()?.toLongOrNull() ?: 0L

    fun getString(key: String): String = value(key) ?: ""

    /** Tests only: sets what the server answers for [key]. */
    fun serve(key: String, value: String) {
        server[key] = value
    }

    private fun value(key: String): String? = active[key] ?: defaults[key]

    companion object {
        /** The config of the current default FirebaseApp (one per app). */
        @JvmStatic fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            return app.remoteConfig ?: FirebaseRemoteConfig(app.applicationContext).also { app.remoteConfig = it }
        }
    }
}
