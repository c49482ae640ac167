/*
 * Builds a video screen in code: the link from the intent is split into options and path, the path
 * is given to a VideoView with playback controls, and the options set the start position and
 * whether playback begins at once.
 */
package com.pspdfkit.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pspdfkit.media.MediaLinkUtils;

/**
 * Plays the media of a document link (extra "PSPDFKit.URI", a link with optional options) in a
 * dialog-styled screen.
 */
public class PSPDFKitMediaDialog extends Activity {
    public static final String ARG_URI = "PSPDFKit.URI";

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives empty options and an empty path, so both lines below receive
        // non-null strings.
        String[] optionsAndPath = MediaLinkUtils.extractOptionsAndPath(getIntent().getStringExtra(ARG_URI));
        MediaLinkUtils.VideoSettings settings = MediaLinkUtils.getVideoSettingsFromOptions(optionsAndPath[0]);
        String path = optionsAndPath[1];

        FrameLayout frame = new FrameLayout(this);
        videoView = new VideoView(this);
        frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frame);

        MediaController controller = new MediaController(this);
        // Anchoring the controller to the video view places its playback controls over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // A link without a scheme names a web address.
        videoView.setVideoURI(Uri.parse(path.contains("://") ? path : "http://" + path));
        // The offset is in seconds and seekTo takes milliseconds: 30 becomes 30000.
        videoView.seekTo(settings.offset * 1000);
        if (settings.autoplay) {
            videoView.start();
        }
    }
}
