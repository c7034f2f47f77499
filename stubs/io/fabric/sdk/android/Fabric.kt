// Stand-in for the Fabric SDK class Fabric: kit start-up, logged only (can't be reached here).
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    /**
     * Only logs kit names; no kit starts.
     */
    @JvmStatic fun with(context: Context, vararg kits: Any) {
        Log.d("Fabric", "with ${kits.joinToString { it.javaClass.simpleName }}")
    }
}
