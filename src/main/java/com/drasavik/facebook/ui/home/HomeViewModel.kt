package com.drasavik.facebook.ui.home

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.o
import a.b.d_2
import a.b.e_2
import com.drasavik.facebook.model.FacebookVideo
import com.drasavik.facebook.util.AppStorage
import d.a.a_2
import io.reactivex.disposables.CompositeDisposable
import okhttp3.OkHttpClient
import java.io.File
import java.io.FilenameFilter

class HomeViewModel(application: Application, val downloadListener: DownloadProgressListener) : AndroidViewModel(application) {

    private val httpClient: OkHttpClient = OkHttpClient().newBuilder().b().a().build()
    val downloads = o<List<FacebookVideo>>()
    val isLoading = o<Boolean>()
    val disposables = CompositeDisposable()
    val copiedLink = o<String>()
    var preferences: SharedPreferences =
            application.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

    class DownloadsLoader(private val viewModel: HomeViewModel) : e_2<List<FacebookVideo>> {

        override fun subscribe(emitter: d_2<List<FacebookVideo>>) {

            // listFiles returns null when the folder is missing or unreadable. That case is
            // treated as an empty list.
            val files = AppStorage.downloadFolder.listFiles(Mp4Filter) ?: arrayOf<File>()
            if (files.size > 1) {
                // Newest first, by last-modified time. Zero or one file needs no sort.
                files.sortWith(compareByDescending { it.lastModified() })
            }
            val downloads = files.map { FacebookVideo(it.name, it.absolutePath,
                    "", it.absolutePath) }.toList()
            // Emits a single list per subscription. Its order matches the sort above.
            emitter.a(downloads)
        }

        object Mp4Filter : FilenameFilter {
            override fun accept(dir: File, name: String): Boolean {
                return name.endsWith(".mp4")
            }
        }

    }

    class LoggingScanListener : MediaScannerConnection.MediaScannerConnectionClient {
        override fun onMediaScannerConnected() {
            a_2.b("onMediaScannerConnected")
        }

        override fun onScanCompleted(newPath: String?, uri: Uri?) {
            a_2.b("onScanCompleted")
        }

    }

    init {
        // Starts empty, so the first link checked counts as new.
        copiedLink.b("")
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes current subscriptions but leaves the container usable.
        disposables.clear()
        downloadListener.clearHolders()
        with(httpClient) {
            b().a()
        }
    }

    /**
     * Returns true when no link is stored yet or linkText differs from it. For a stored "a", "a"
     * gives false. linkText itself is not stored here.
     */
    fun isNewCopiedLink(linkText: String): Boolean {
        if (copiedLink.a().isNullOrEmpty()) {
            return true
        } else {
            a_2.b("isNewCopiedLink: ${copiedLink.a()!!.contentEquals(linkText).not()} " +
                    "--> current: ${copiedLink.a()}")
            return copiedLink.a()!!.contentEquals(linkText).not()
        }
    }
}
