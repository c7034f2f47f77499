/*
 * Everything happens in onCreate: a MediaController anchored to the video view, the uri taken from
 * the intent, then start, which begins playback once the video is prepared.
 */
package com.drasavik.facebook.ui.videocontroller

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import com.fbvideodownloader.instantdownloader.hdvideo.R
import kotlinx.android.synthetic.main.activity_video_controller.*

/**
 * Plays the video whose uri is in the "VIDEO_PATH" extra, with media controls.
 */
class VideoControllerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_controller)

        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("VIDEO_PATH")))
        videoView.start()
    }
}
