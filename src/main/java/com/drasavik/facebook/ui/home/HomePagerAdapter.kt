/*
 * Supplies the home tabs: position 0 is the Facebook page, and every other position is the
 * downloads list. Each tab is labelled by an icon instead of text. The tab count follows tabIcons,
 * so a new page needs an icon entry there and a branch in getItem.
 */
package com.drasavik.facebook.ui.home

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.drasavik.facebook.ui.downloads.DownloadsFragment
import com.drasavik.facebook.ui.facebook.FacebookFragment

class HomePagerAdapter(private val context: Context,
                       fragmentManager: FragmentManager)
    : FragmentPagerAdapter(fragmentManager) {

    private val tabIcons = arrayOf(
        R.drawable.ic_facebook_logo,
        R.drawable.ic_file_download_white_24dp
    )
    /**
     * Tracks the fragments created per position; getItem stores them and destroyItem removes them.
     */
    private val fragments = HashMap<Int, Fragment>()

    override fun getItem(position: Int): Fragment {
        val item = if (position == 0) FacebookFragment() else DownloadsFragment()
        fragments[position] = item
        return item
    }

    override fun getCount(): Int = tabIcons.size

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        fragments.remove(position)
    }

    /**
     * Returns a one-space string whose only character is drawn as the tab's icon through an
     * ImageSpan. setBounds gives the drawable its intrinsic size, and the span draws within those
     * bounds.
     */
    override fun getPageTitle(position: Int): CharSequence {
        val drawable = ContextCompat.getDrawable(context, tabIcons[position])!!
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        val sb = SpannableString(" ")
        val imageSpan = ImageSpan(drawable)
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }
}
