/*
 * Shows the downloaded videos held in the shared HomeViewModel's downloads LiveData, and switches
 * between the list and an empty-state group. One second after the view is created, a coroutine
 * builds the adapter with delete and open callbacks and starts observing downloads. It then
 * subscribes HomeViewModel.DownloadsLoader on an io thread, with the consumer on the main thread,
 * and keeps the subscription in the view model's disposables. A delete first rewrites the LiveData
 * list, then removes the file and asks the media scanner to rescan its path.
 */
package com.drasavik.facebook.ui.downloads

import android.app.Application
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.drasavik.facebook.model.FacebookVideo
import com.drasavik.facebook.ui.base.BaseFragment
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.ui.videocontroller.VideoControllerActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class DownloadsFragment : BaseFragment() {
    /**
     * Koin's sharedViewModel resolves the view model in the host activity's scope, so other
     * fragments of that activity see the same downloads and downloadListener.
     */
    private val viewModel: HomeViewModel by sharedViewModel()

    /**
     * Assigned only inside the delayed coroutine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: VideoListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        uiScope.launch {
            // Everything below waits one second, and the RecyclerView has no adapter until then.
            delay(1000)
            adapter = VideoListAdapter(
                items = listOf(),
                context = activity!!,
                downloadListener = viewModel.downloadListener,
                deleteButtonClick = { video ->
                    val resultFile = File(video.path)

                    val list = viewModel.downloads.value?.toMutableList() ?: mutableListOf()
                    list.iterator().run {
                        // Walks a copy of the list and drops every entry whose path matches, not
                        // just the first. For example, [a, b, a2] where a2 shares a's path becomes
                        // [b]. The iterator's remove lets the list shrink during the walk.
                        while (hasNext()) {
                            if (next().path == video.path) {
                                remove()
                            }
                        }
                    }
                    viewModel.downloads.value = list

                    if (resultFile.exists()) {
                        // The media scanner runs only after a successful delete. It does not run
                        // when the file was already missing or delete returned false.
                        val deleteSuccess = resultFile.delete()
                        if (deleteSuccess) {
                            MediaScannerConnection.scanFile(
                                viewModel.getApplication<Application>(),
                                arrayOf(video.path),
                                arrayOf("video/*"),
                                HomeViewModel.LoggingScanListener()
                            )
                        }
                    }

                },
                videoButtonClick = { video ->
                    openVideo(video)
                })
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            // The observer is owned by the fragment itself, so onDestroyView removes it. The
            // holders map is cleared before notifyDataSetChanged because the rebind of each
            // visible row registers its holder again.
            viewModel.downloads.observe(this@DownloadsFragment, Observer { list ->
                viewModel.downloadListener.clearHolders()
                adapter.items = list
                adapter.notifyDataSetChanged()
                // INVISIBLE keeps the RecyclerView's layout space while the empty group shows.
                if (adapter.items.isNotEmpty()) {
                    requireView().findViewById<Group>(R.id.empty_view).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<Group>(R.id.empty_view).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.INVISIBLE
                }
            })

            // The loader runs on Schedulers.io and the consumer runs on the main thread. The
            // returned Disposable is added to the view model's disposables.
            val subscriber = Observable
                .create(HomeViewModel.DownloadsLoader(viewModel))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HomeViewModel.VideoListConsumer(viewModel))
            viewModel.disposables.add(subscriber)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.downloads.removeObservers(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun openVideo(video: FacebookVideo) {
        val intent = Intent(activity, VideoControllerActivity::class.java)
        intent.putExtra("VIDEO_PATH", "file://" + video.path)
        startActivity(intent)
    }
}
