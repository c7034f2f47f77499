/*
 * Binds FacebookVideo items to rows and sets each row's title and cover, and click listeners for
 * delete, open, repost, share and more. On each bind it builds an OkDownload task from the item's
 * url, the download folder and the title. If the dispatcher already holds a matching task, it maps
 * that task's id to the holder in the shared listener's holders map. Callers replace items
 * wholesale and call notifyDataSetChanged, after clearing holders.
 */
package com.drasavik.facebook.ui.downloads

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.crashlytics.android.core.CrashlyticsCore
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.material.button.MaterialButton
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.bumptech.glide.Glide
import com.drasavik.facebook.model.FacebookVideo
import com.drasavik.facebook.ui.home.DownloadProgressListener
import com.drasavik.facebook.util.AppStorage
import timber.log.Timber
import java.io.File

/**
 * items is public and mutable, so after assigning it the caller must notify the adapter.
 */
internal class VideoListAdapter(
    var items: List<FacebookVideo>,
    private val context: Context,
    private val downloadListener: DownloadProgressListener,
    private val deleteButtonClick: (FacebookVideo) -> Unit,
    private val videoButtonClick: (FacebookVideo) -> Unit
) : RecyclerView.Adapter<DownloadViewHolder>() {

    init {
        // Stable ids rely on getItemId returning a value that no other row has.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the position, so rows with equal titles still get different ids.
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        // Passes the parent with attachToRoot false, so the RecyclerView attaches the row itself.
        return DownloadViewHolder(context, LayoutInflater.from(context).inflate(R.layout.video_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        val item = items[position]
        // This task is never enqueued here; it serves only as the lookup key for findSameTask
        // below.
        val task = DownloadTask.Builder(item.url, AppStorage.getDownloadFolder().absolutePath, item.title).build()
        // unbind this holder from the task it showed before
        if(downloadListener.holders.containsValue(holder)){
            // A holder may be recycled for another item, with or without a task. Its earlier
            // mapping is removed first, so progress for the old task stops reaching this view.
            // Only one entry is removed.
            val iterator = downloadListener.holders.entries.iterator()
            while(iterator.hasNext()){
                val entry = iterator.next()
                if(entry.value == holder){
                    iterator.remove()
                    break
                }
            }
        }
        // When findSameTask returns null, no download with that url, folder and name is in the
        // dispatcher, and the holder stays out of holders.
        OkDownload.with().downloadDispatcher().findSameTask(task)?.let { downloadTask ->
            downloadListener.holders.put(downloadTask.id, holder)
        }
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = item.title
        // Each bind creates new listeners that capture the current item, so a recycled row never
        // acts on the item it showed before.
        holder.itemView.findViewById<Button>(R.id.btnDelete).setOnClickListener(DownloadViewHolder.CallbackClickListener(deleteButtonClick, item))
        // A tap on the row and a tap on the cover both call videoButtonClick.
        holder.itemView.setOnClickListener(DownloadViewHolder.ItemClickListener(videoButtonClick, item))
        holder.itemView.findViewById<ImageView>(R.id.ivVideoCover).setOnClickListener(DownloadViewHolder.CoverClickListener(videoButtonClick, item))
        holder.itemView.findViewById<Button>(R.id.btnRepost).setOnClickListener(DownloadViewHolder.ShareClickListener(holder, item))
        holder.itemView.findViewById<MaterialButton>(R.id.btnShare).setOnClickListener(DownloadViewHolder.ShareCompatClickListener(holder, item))
        holder.itemView.findViewById<ImageButton>(R.id.btnMore).setOnClickListener(DownloadViewHolder.MoreClickListener(holder, item))
        // imageUrl is treated as a local file path.
        try {
            Glide.with(holder.itemView.context)
                .load(Uri.fromFile(File(item.imageUrl)))
                .into(holder.itemView.findViewById<ImageView>(R.id.ivVideoCover))
        } catch (e: Exception){
            // This catches only exceptions thrown while the load is set up. They are logged to
            // Timber and Crashlytics, and the bind still completes.
            Timber.d("Load image failed: ${e.message}")
            CrashlyticsCore.getInstance().logException(e)
        }
    }
}
