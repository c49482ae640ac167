package com.pritenix.core.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hides the action bar and system bars on start; a single tap toggles the bars, and showing them
 * schedules an automatic hide 3000 ms later.
 */
public class FullscreenActivity extends Activity
{
	/**
	 * Created in onCreate; dispatchTouchEvent uses it without a null check, so it must exist
	 * before the first touch arrives.
	 */
	protected GestureDetector gestureDetector;
	protected boolean systemUiVisible = true;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so
	 * hideRunnable runs on that thread.
	 */
	Handler handler = new Handler();
	Runnable hideRunnable = new HideSystemUiRunnable(this);

	/**
	 * Every touch goes to the gesture detector before normal dispatch, so taps are seen even when
	 * a child view consumes them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		this.gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// getActionBar() is used without a null check, so this activity's theme must provide an
		// action bar.
		hideActionBar();
		
		// Registered before hideSystemUi so the visibility change it causes already updates
		// systemUiVisible.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
		
		this.gestureDetector = new GestureDetector(this,new TapGestureListener() );
		
		hideSystemUi();

	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
	    /**
	     * Only confirmed single taps toggle the bars, so a double tap does not hide and then
	     * reshow them.
	     */
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) 
	    {
	    	if ( systemUiVisible )
	    	{
	    		hideSystemUi();
	    	}
	    	else
	    	{
	    		showSystemUi();
	    		scheduleHide( 3000 );
	    	}
	        return true;
	    }
	}
	
	final void hideSystemUi()
	{
		// This snippet hides the system bars.
		//  Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		getWindow().getDecorView().setSystemUiVisibility(
		        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
		        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
		        | getImmersiveFlag());
	}

	/**
	 * TargetApi only silences the lint check; no runtime API level check is made here.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private int getImmersiveFlag()
	{
		return View.SYSTEM_UI_FLAG_IMMERSIVE;
	}

	private void hideActionBar()
	{
		getActionBar().hide();
	}
	
	/**
	 * Removing pending callbacks first means repeated taps restart the countdown instead of
	 * queuing several hides.
	 */
	private void scheduleHide(int delay)
	{
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delay );
	}

	private void showSystemUi()
	{
	    // This snippet shows the system bars. It does this by removing all the flags
	    // except for the ones that make the content appear under the system bars.
		getWindow().getDecorView().setSystemUiVisibility(getShowSystemUiFlags());
	}

	/**
	 * Keeps the same three layout flags as hideSystemUi so the content does not resize when the
	 * bars reappear.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private int getShowSystemUiFlags()
	{
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	}
}
