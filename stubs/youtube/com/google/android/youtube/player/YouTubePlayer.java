// Stands in for the YouTube player library's player interface.
package com.google.android.youtube.player;

/**
 * The library's player also has play, pause, release and more; only these exist here.
 */
public interface YouTubePlayer {
    void loadVideo(String videoId, int timeMillis);

    void cueVideo(String videoId, int timeMillis);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
