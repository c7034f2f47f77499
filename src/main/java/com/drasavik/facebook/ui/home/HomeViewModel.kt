/*
 * Holds the home screen's state: the list of downloaded videos, a loading flag, the last copied
 * link and a shared OkHttp client. DownloadsLoader lists the download folder as an Observable
 * source, and VideoListConsumer stores each emitted list in downloads. onCleared clears
 * disposables, drops the progress listener's rows and cancels pending HTTP calls.
 */
package com.drasavik.facebook.ui.home

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import com.drasavik.facebook.model.FacebookVideo
import com.drasavik.facebook.util.AppStorage
import timber.log.Timber
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import okhttp3.OkHttpClient
import java.io.File
import java.io.FilenameFilter

class HomeViewModel(application: Application, val downloadListener: DownloadProgressListener) : AndroidViewModel(application) {

    /**
     * Follows redirects and retries failed connections; onCleared cancels its dispatcher.
     */
    val httpClient: OkHttpClient = OkHttpClient().newBuilder().followRedirects(true).retryOnConnectionFailure(true).build()
    val downloads = MutableLiveData<List<FacebookVideo>>()
    val isLoading = MutableLiveData<Boolean>()
    val disposables = CompositeDisposable()
    val copiedLink = MutableLiveData<String>()
    var preferences: SharedPreferences =
            application.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

    class DownloadsLoader(private val viewModel: HomeViewModel) : ObservableOnSubscribe<List<FacebookVideo>> {

        // Emits one list of the .mp4 files in the download folder, newest first by modification
        // time. A folder that cannot be listed yields an empty list.
        override fun subscribe(emitter: ObservableEmitter<List<FacebookVideo>>) {

            val files = AppStorage.getDownloadFolder().listFiles(Mp4Filter) ?: arrayOf<File>()
            if (files.size > 1) {
                files.sortWith(compareByDescending { it.lastModified() })
            }
            val downloads = files.map { FacebookVideo(it.name, it.absolutePath,
                    "", it.absolutePath) }
            emitter.onNext(downloads)
        }

        // Matches by name suffix only and is case-sensitive, so a file ending in ".MP4" is left
        // out.
        object Mp4Filter : FilenameFilter {
            override fun accept(dir: File, name: String): Boolean {
                return name.endsWith(".mp4")
            }
        }

    }

    /**
     * Puts each loaded list into downloads, on the thread it is observed on.
     */
    class VideoListConsumer(private val viewModel: HomeViewModel) : Consumer<List<FacebookVideo>> {
        /**
         * LiveData's setValue must run on the main thread, so the source has to be observed there.
         */
        override fun accept(videos: List<FacebookVideo>) {
            viewModel.downloads.value = videos
        }
    }

    class LoggingScanListener : MediaScannerConnection.MediaScannerConnectionClient {
        override fun onMediaScannerConnected() {
            Timber.d("onMediaScannerConnected")
        }

        override fun onScanCompleted(newPath: String?, uri: Uri?) {
            Timber.d("onScanCompleted")
        }

    }

    /**
     * Starting with an empty string makes the first isNewCopiedLink call return true.
     */
    init {
        copiedLink.value = ""
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
        downloadListener.clearHolders()
        httpClient.dispatcher().cancelAll()
    }

    /**
     * Returns true when no link is stored yet or when linkText differs from the stored one. The
     * comparison is exact, so a trailing space counts as a difference. Example: with "x" stored,
     * "x" gives false and "x " gives true.
     */
    fun isNewCopiedLink(linkText: String): Boolean {
        if (copiedLink.value.isNullOrEmpty()) {
            return true
        } else {
            Timber.d("isNewCopiedLink: ${copiedLink.value!!.contentEquals(linkText).not()} " +
                    "--> current: ${copiedLink.value}")
            return copiedLink.value!!.contentEquals(linkText).not()
        }
    }
}
