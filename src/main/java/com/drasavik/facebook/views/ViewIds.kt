package com.drasavik.facebook.views

import com.fbvideodownloader.instantdownloader.hdvideo.R

/**
 * The ids of the download list and of its rows, looked up by the fragment, the adapter, the row
 * holder and the progress listener.
 */
object ViewIds {
    val recyclerView = R.id.recyclerView
    val empty_view = R.id.empty_view
    val tvTitle = R.id.tvTitle
    val tvStatus = R.id.tvStatus
    val ivVideoCover = R.id.ivVideoCover
    val ivAction = R.id.ivAction
    val btnRepost = R.id.btnRepost
    val btnShare = R.id.btnShare
    val btnMore = R.id.btnMore
    val btnDelete = R.id.btnDelete
}
