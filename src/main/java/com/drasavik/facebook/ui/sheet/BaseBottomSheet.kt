package com.drasavik.facebook.ui.sheet

import android.app.Dialog
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.material.bottomsheet.a_2
import com.google.android.material.bottomsheet.b_2

open class BaseBottomSheet : b_2() {

    /**
     * Final so every subclass gets the same dialog, built with the BottomSheetDialogTheme that f
     * also returns.
     */
    final override fun a(): Dialog {
        return a_2(o(), R.style.BottomSheetDialogTheme)
    }

    final override fun f(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun j() {
        super.j()
    }
}
