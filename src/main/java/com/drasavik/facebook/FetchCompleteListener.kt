/*
 * Activates fetched remote config values each time the fetch started in App completes, without
 * checking whether the task succeeded.
 */
package com.drasavik.facebook

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

internal object FetchCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        FirebaseRemoteConfig.getInstance().activateFetched()
    }

}
