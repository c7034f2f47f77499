/*
 * Gives fragments a main-thread coroutine scope that ends at the fragment's own onDestroy, which
 * comes after its view's onDestroyView.
 */
package com.drasavik.facebook.ui.base

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

open class BaseFragment : Fragment() {
    private val job = SupervisorJob()

    /**
     * Runs on the main thread and is cancelled when the fragment is destroyed.
     */
    val uiScope = CoroutineScope(Dispatchers.Main + job)

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
