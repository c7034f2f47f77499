/*
 * Binds one downloaded video to a row of the downloads list and carries out that row's actions.
 * bindTo finds child views through findCachedView and attaches one small listener per view, each
 * capturing the video it was bound with. The listeners call back into the holder's share, menu and
 * gallery methods, or into lambdas the caller supplies. DownloadProgressListener uses
 * findCachedView and scanFileToGallery on the same holder while a download runs, so both share the
 * view cache. shareVideo needs the constructor's context to be an Activity.
 */
package com.drasavik.facebook.ui.downloads

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.drasavik.facebook.model.FacebookVideo
import com.drasavik.facebook.ui.util.showToast
import timber.log.Timber
import java.io.File
import kotlinx.android.extensions.LayoutContainer
import org.jetbrains.anko.runOnUiThread

class DownloadViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {

    override val containerView: View?
        get() = itemView

    /**
     * Adds the file to the media store under a video MIME type so gallery apps list it.
     * onScanCompleted is not called on the main thread, so the toast is posted to the UI thread.
     * showResult is true from the popup menu and false after a finished download, which shows no
     * toast.
     */
    fun scanFileToGallery(filePath: String, showResult: Boolean) {
        // Request MediaScanner to scan the new file.
        MediaScannerConnection.scanFile(context, arrayOf(filePath),
                arrayOf("video/*"), object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                Timber.d("onMediaScannerConnected")
            }

            override fun onScanCompleted(newPath: String?, uri: Uri?) {
                Timber.d("onScanCompleted")
                context.runOnUiThread {
                    if (showResult) {
                        showToast(R.string.exported_to_gallery)
                    }
                }
            }

        })
    }

    /**
     * Maps view ids to views under itemView; created on the first lookup.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Returns the cached view, or finds it under itemView and caches it. Only non-null results are
     * stored, so an id absent from the layout is searched again on every call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!![id] ?: (itemView.findViewById<View>(id)?.also {
            viewCache?.set(id, it)
        })
    }

    /**
     * The file is wrapped in a FileProvider content URI and every activity that accepts the send
     * intent is listed. Each one whose class name contains the composer package becomes the
     * intent's component and is started. The flag records whether any matched; if none did, a
     * toast says so.
     */
    fun shareToFacebook(video: FacebookVideo) {
        val videoFile = File(video.path)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            this.type = "video/*"
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    "com.fbvideodownloader.instantdownloader.hdvideo.provider",
                    videoFile))
        }
        val resInfo = context.packageManager.queryIntentActivities(shareIntent, 0)
        var facebookInstalled = false
        for (info in resInfo) {
            if (info.activityInfo.name.contains("com.facebook.composer")) {
                val posterActivity = ComponentName(
                        info.activityInfo.applicationInfo.packageName, info.activityInfo.name)
                with(shareIntent) {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    // NEW_TASK lets startActivity run from a context that is not an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    component = posterActivity
                }
                context.startActivity(shareIntent)
                facebookInstalled = true
            }
        }
        if (!facebookInstalled) {
            context.showToast("Facebook hasn't been installed")
        }
    }

    /**
     * The cast throws ClassCastException unless context is an Activity. When no app resolves the
     * intent, nothing happens and no message is shown.
     */
    fun shareVideo(video: FacebookVideo) {
        val intent = ShareCompat.IntentBuilder.from(context as Activity)
                .setType("video/*")
                .setStream(FileProvider.getUriForFile(context,
                        "com.fbvideodownloader.instantdownloader.hdvideo.provider", File(video.path)))
                .intent

        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    /**
     * Forwards a click to the caller's lambda with the video captured at bind time. bindTo creates
     * a new listener on each bind, so a recycled row never fires for its previous item.
     */
    class CallbackClickListener(
            private val callback: ((FacebookVideo) -> Unit),
            private val video: FacebookVideo
    ) : View.OnClickListener {

        override fun onClick(view: View?) {
            callback.invoke(video)
        }

    }

    /**
     * Same forwarding as CallbackClickListener; bindTo attaches it to the cover image with
     * shareNetworkCallback.
     */
    class CoverClickListener(
            private val callback: ((FacebookVideo) -> Unit),
            private val video: FacebookVideo
    ) : View.OnClickListener {

        override fun onClick(view: View?) {
            callback.invoke(video)
        }

    }

    class ItemClickListener(
            private val callback: ((FacebookVideo) -> Unit),
            private val video: FacebookVideo
    ) : View.OnClickListener {

        override fun onClick(view: View?) {
            callback.invoke(video)
        }

    }

    class ShareClickListener(private val holder: DownloadViewHolder,
                                     private val video: FacebookVideo) : View.OnClickListener {

        override fun onClick(view: View?) {
            holder.shareToFacebook(video)
        }

    }

    class ShareCompatClickListener(private val holder: DownloadViewHolder,
                                           private val video: FacebookVideo) : View.OnClickListener {

        override fun onClick(view: View?) {
            holder.shareVideo(video)
        }

    }

    class MoreClickListener(private val holder: DownloadViewHolder,
                                    private val video: FacebookVideo) : View.OnClickListener {

        override fun onClick(view: View) {
            holder.showPopupMenu(view, video)
        }

    }

    /**
     * Inflates the downloads menu anchored at view. Share goes to shareVideo, and export goes to
     * scanFileToGallery with a toast. Returning true marks every item click as handled, including
     * ids not matched here.
     */
    private fun showPopupMenu(view: View, video: FacebookVideo) {
        val popup = PopupMenu(context, view)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.menu_downloads, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when {
                item.itemId == R.id.menu_share_action -> {
                    shareVideo(video)
                }
                item.itemId == R.id.menu_export_to_gallery -> {
                    scanFileToGallery(video.path, true)
                }
            }
            true
        }
        popup.show()
    }

    /**
     * Sets the title and attaches fresh listeners for this item. Repost, share and more go to the
     * holder's own methods, the whole row to callback, the cover to shareNetworkCallback and the
     * action icon to shareCallback. A missing view is skipped, but one of the wrong type throws at
     * the cast.
     */
    fun bindTo(item: FacebookVideo, callback: (FacebookVideo) -> Unit,
               shareNetworkCallback: (FacebookVideo) -> Unit,
               shareCallback: (FacebookVideo) -> Unit) {

        findCachedView(R.id.tvTitle)?.let { (it as TextView).setText(item.title) }

        findCachedView(R.id.btnRepost)?.let {
            (it as Button).apply {
                setOnClickListener(DownloadViewHolder.ShareClickListener(this@DownloadViewHolder, item))
            }
        }
        findCachedView(R.id.btnShare)?.let {
            (it as Button).apply {
                setOnClickListener(DownloadViewHolder.ShareCompatClickListener(this@DownloadViewHolder, item))
            }
        }
        findCachedView(R.id.btnMore)?.let {
            (it as ImageButton).apply {
                setOnClickListener(DownloadViewHolder.MoreClickListener(this@DownloadViewHolder, item))
            }
        }
        itemView.setOnClickListener(DownloadViewHolder.CallbackClickListener(callback, item))
        findCachedView(R.id.ivVideoCover)?.let {
            (it as ImageView).apply {
                setOnClickListener(DownloadViewHolder.CoverClickListener(shareNetworkCallback, item))
            }
        }
        findCachedView(R.id.ivAction)?.let {
            (it as ImageView).apply {
                setOnClickListener(DownloadViewHolder.ItemClickListener(shareCallback, item))
            }
        }
    }
}
