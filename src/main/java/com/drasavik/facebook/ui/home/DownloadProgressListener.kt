/*
 * Shows okdownload progress in the rows of the downloads list. The caller registers each row in
 * holders; progress then rewrites the row's icon and status text. taskEnd hides the status, and
 * for a completed download it loads the cover thumbnail, scans the file into the gallery, and
 * shows the repost button and a play icon. infoReady only logs the total size, and the connection,
 * block and start callbacks do nothing. clearHolders drops every row when the view model is
 * cleared.
 */
package com.drasavik.facebook.ui.home

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.crashlytics.android.core.CrashlyticsCore
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.bumptech.glide.Glide
import com.drasavik.facebook.ui.downloads.DownloadViewHolder
import timber.log.Timber
import java.io.File

/**
 * Updates download rows as tasks progress. holders maps task.id to the row showing that task.
 * Tasks with no entry keep running, and only their UI updates are skipped.
 */
class DownloadProgressListener : DownloadListener4WithSpeed() {

    val holders = mutableMapOf<Int, DownloadViewHolder>()

    override fun taskStart(task: DownloadTask) {

    }

    override fun infoReady(task: DownloadTask, info: BreakpointInfo,
                           fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
        Timber.d("readableTotalLength: ${Util.humanReadableBytes(info.totalLength, true)}")
    }

    /**
     * The status text is built even when the task has no row, and the assertion on task.info
     * throws if the task carries no breakpoint info. Example: 1048576 of 10485760 bytes in SI
     * units formats as "1.0 MB/10.5 MB", followed by the speed in parentheses.
     */
    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        val holder = holders[task.id]
        holder?.let {
            it.findCachedView(R.id.ivAction)?.let {
                (it as ImageView)
                        .setImageResource(R.drawable.ic_file_download_white_24dp)
            }
        }
        val info = task.info!!
        val totalLength = Util.humanReadableBytes(info.totalLength, true)
        val progressStatus = Util.humanReadableBytes(currentOffset, true)
        val text = "$progressStatus/$totalLength(${taskSpeed.speed()})"

        // A completed status hides the status text and shows the repost button. Any other status
        // leaves them as they are.
        when (StatusUtil.getStatus(task)) {
            StatusUtil.Status.PENDING -> {
                holder?.findCachedView(R.id.tvStatus)?.let {
                    (it as TextView).setText("Pending...")
                }
                holder?.findCachedView(R.id.btnRepost)?.visibility = View.GONE
            }
            StatusUtil.Status.RUNNING -> {
                holder?.findCachedView(R.id.tvStatus)?.let {
                    (it as TextView).setText(text)
                }
                holder?.findCachedView(R.id.btnRepost)?.visibility = View.GONE
            }
            StatusUtil.Status.COMPLETED -> {
                holder?.findCachedView(R.id.tvStatus)?.visibility = View.GONE
                holder?.findCachedView(R.id.btnRepost)?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {

    }

    override fun connectEnd(task: DownloadTask, blockIndex: Int,
                            responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {

    }

    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {

    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {

    }

    /**
     * The status text is hidden whatever the cause. The casts here have no null checks, so a
     * registered row must contain tvStatus, btnRepost and ivAction.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        val holder = holders[task.id]
        // An error or a cancel leaves a partial file: it is neither scanned nor offered to play.
        holder?.let {
            (it.findCachedView(R.id.tvStatus) as TextView).visibility = View.GONE
            // Because let is inline, this return leaves taskEnd itself, so the repost button and
            // play icon below are also skipped.
            if (cause != EndCause.COMPLETED) return
            val filePath = task.file?.absolutePath
            filePath?.let {
                // A Glide failure is logged to Crashlytics and does not stop the gallery scan that
                // follows.
                try {
                    Glide.with(holder.itemView.context)
                            .load(Uri.fromFile(File(filePath)))
                            .into(holder.findCachedView(R.id.ivVideoCover) as ImageView)
                } catch (e: Exception) {
                    CrashlyticsCore.getInstance().logException(e)
                }

                // false keeps the scan silent, with no toast.
                holder.scanFileToGallery(filePath, false)
            }
            (holder.findCachedView(R.id.btnRepost) as Button).visibility = View.VISIBLE
            (holder.findCachedView(R.id.ivAction) as ImageView).setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
    }

    /**
     * Called from HomeViewModel.onCleared; later events for those tasks then find no row and skip
     * their UI updates.
     */
    fun clearHolders() {
        holders.clear()
    }
}
