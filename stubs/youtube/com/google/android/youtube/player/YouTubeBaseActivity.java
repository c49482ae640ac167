// Stands in for the YouTube player library's base activity: a plain Activity, nothing plays here.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
