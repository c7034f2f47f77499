/*
 * Watches the shared HomeViewModel's copiedLink and acts on each link not yet handled. It fetches
 * the page on the IO dispatcher, pulls a video URL and a title out of the HTML, queues an
 * okdownload task into the download folder and puts a row at the top of downloads. isLoading is
 * true for the whole run. handledLink is saved across recreation and keeps a link from being
 * handled twice.
 */
package com.drasavik.facebook.ui.facebook

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.lifecycle.Observer
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.liulishuo.okdownload.DownloadTask
import com.drasavik.facebook.model.FacebookVideo
import com.drasavik.facebook.ui.base.BaseFragment
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.ui.util.showToast
import com.drasavik.facebook.util.AppStorage
import com.drasavik.facebook.util.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber
import java.io.File

/**
 * Downloads the video behind each new Facebook link that HomeActivity puts in copiedLink.
 */
class FacebookFragment : BaseFragment() {
    /**
     * sharedViewModel scopes the view model to the activity, so HomeActivity and the Downloads tab
     * see the same copiedLink and downloads.
     */
    private val viewModel: HomeViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_facebook, container, false)
    }

    /** The last link handled; a recreated activity hands it over again, and it is skipped. */
    private var handledLink: String? = null

    /** downloads as it was when this view was made; the Downloads tab, made then too, replaces it. */
    private var listing: List<FacebookVideo>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handledLink = savedInstanceState?.getString("handled_link")
        listing = viewModel.downloads.value
        // LiveData gives its current value to each new observer, which is why a link equal to
        // handledLink is skipped here.
        viewModel.copiedLink.observe(this, Observer { link ->
            if (!link.isNullOrEmpty() && link != handledLink) download(link)
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("handled_link", handledLink)
    }

    private fun download(link: String) = uiScope.launch {
        viewModel.isLoading.value = true
        // The page is fetched off the main thread; a failed fetch counts as a page with no video.
        val page = withContext(Dispatchers.IO) {
            try {
                // use closes the response. A response with no body gives null, the same as a
                // failed fetch.
                viewModel.httpClient.newCall(Request.Builder().url(link).build()).execute().use { it.body()?.string() }
            } catch (e: Exception) {
                Timber.d("Fetch failed: ${e.message}")
                null
            }
        }
        // The first non-empty capture wins, so an HD source beats SD and both beat og:video. A
        // page holding hd_src:"a" and sd_src:"b" gives a.
        val videoUrl = StringUtils.unescapeHtml(VIDEO_PATTERNS.map { StringUtils.extractGroup(page, it) }.firstOrNull { it.isNotEmpty() })
        if (videoUrl.isEmpty()) {
            context?.showToast(R.string.no_video_found)
        } else {
            val title = StringUtils.unescapeHtml(StringUtils.extractGroup(page, "<title>([^<]*)</title>"))
                .replace(Regex("[^\\w .-]+"), "_").trim()
            // A title that cleans down to nothing falls back to video_ plus the current
            // milliseconds, then .mp4.
            val fileName = (if (title.isEmpty()) "video_${System.currentTimeMillis()}" else title) + ".mp4"
            val folder = AppStorage.getDownloadFolder()
            // The Downloads tab replaces downloads with its listing of the folder 1 s after its
            // view is made; a row put in before that listing would be lost.
            while (viewModel.downloads.value === listing) delay(100)
            DownloadTask.Builder(videoUrl, folder.absolutePath, fileName).build().enqueue(viewModel.downloadListener)

            val path = File(folder, fileName).absolutePath
            // The new row goes first, ahead of the earlier rows, and the same absolute path is
            // passed for both path arguments.
            viewModel.downloads.value = listOf(FacebookVideo(fileName, path, videoUrl, path)) + (viewModel.downloads.value ?: listOf())
            viewModel.preferences.edit {
                // The count starts at 0 when absent, and it counts queued downloads, not finished
                // ones.
                putLong("downloads_count", viewModel.preferences.getLong("downloads_count", 0) + 1)
            }
        }
        // Set on both branches, so a link with no video is not tried again when it is delivered
        // again.
        handledLink = link
        viewModel.isLoading.value = false
    }

    companion object {
        /**
         * Where the page names its video, best first: the HD and SD sources of its script, then
         * its og:video meta tag.
         */
        private val VIDEO_PATTERNS = listOf(
            "hd_src:\"([^\"]+)\"",
            "sd_src:\"([^\"]+)\"",
            "<meta property=\"og:video\" content=\"([^\"]+)\""
        )
    }
}
