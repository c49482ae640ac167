/*
 * Plays a YouTube video whose link arrives in the ARG_YOUTUBE_URL intent extra. onCreate reads the
 * API key from the manifest meta-data entry "youtube_api_key" and initializes the player view with
 * this activity as listener, finishing early if the metadata or package info is missing. On
 * success it hides the progress bar, splits the link into options and path, gets the video id,
 * autoplay and start offset, then loads or cues the video. On failure it shows a toast.
 */
package com.pspdfkit.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pspdfkit.R;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.media.MediaLinkUtils;

public class PSPDFKitYouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    public static final String LOG_TAG = "PSPDFKit";
    /**
     * Extra key for passing the YouTube URL in this Intent.
     */
    public static final String ARG_YOUTUBE_URL = "youtube_url";
    YouTubePlayerView playerView;
    ProgressBar progressBar;
    /**
     * Playback settings parsed from the link options: autoplay and start offset.
     */
    MediaLinkUtils.VideoSettings videoSettings;
    private String videoUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pspdf__you_tube_activity);

        Intent startingIntent = getIntent();
        videoUrl = startingIntent.getStringExtra(ARG_YOUTUBE_URL);

        progressBar = (ProgressBar) findViewById(R.id.pspdf__youtube_progressbar);
        playerView = (YouTubePlayerView) findViewById(R.id.pspdf__youtube_player);

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data entries at all, the activity closes before initializing the
            // player.
            if (applicationInfo.metaData == null) {
                Logger.error(LOG_TAG, "YouTube API key not found in AndroidManifest.");
                finish();
                return;
            }
            String apiKey = applicationInfo.metaData.getString("youtube_api_key");
            playerView.initialize(apiKey, this);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(LOG_TAG, "YouTube API key not found in AndroidManifest.");
            finish();
        }
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // When the player restored its own state, the video is not loaded again.
        if (!wasRestored) {
            // Index 0 holds the option string and index 1 holds the link path.
            String[] urlAndOptionsStrings = MediaLinkUtils.extractOptionsAndPath(videoUrl);
            String videoOptions = urlAndOptionsStrings[0];
            String path = urlAndOptionsStrings[1];

            videoSettings = MediaLinkUtils.getVideoSettingsFromOptions(videoOptions);

            Uri assumedYouTubeUri = Uri.parse(path);
            // The video id comes from the "v" query parameter, else from the link's last path
            // segment (short and embed links).
            String videoId = assumedYouTubeUri.getQueryParameter("v");
            if (videoId == null) {
                videoId = assumedYouTubeUri.getLastPathSegment();
            }

            if (videoSettings.autoplay) {
                // The offset is in seconds and the player takes milliseconds, so an offset of 30
                // becomes 30000. loadVideo starts playback, while cueVideo only prepares the video
                // until the user presses play.
                player.loadVideo(videoId, videoSettings.offset * 1000);
            } else {
                player.cueVideo(videoId, videoSettings.offset * 1000);
            }
        }
    }


    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(getApplicationContext(), "YouTubeAPI Initialization Failed.", Toast.LENGTH_SHORT).show();
    }

}
