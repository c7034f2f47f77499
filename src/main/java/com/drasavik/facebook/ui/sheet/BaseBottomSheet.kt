package com.drasavik.facebook.ui.sheet

import android.app.Dialog
import android.os.Bundle
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseBottomSheet : BottomSheetDialogFragment() {

    /**
     * Final so every subclass gets the same dialog, built with the BottomSheetDialogTheme that getTheme
     * also returns.
     */
    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)
    }

    final override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
