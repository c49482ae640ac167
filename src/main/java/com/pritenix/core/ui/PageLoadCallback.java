/*
 * Picasso callback for one reader page. On success it hides the progress wheel. On failure it
 * hides the wheel, shows the page's error text and, when no network is available, also shows a
 * short no-internet toast.
 */
package com.pritenix.core.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.pritenix.core.R;
import com.squareup.picasso.Callback;

class PageLoadCallback implements Callback {
    final ReadIssuePagerAdapter pagerAdapter;
    final ProgressWheel wheel;
    final TextView errorView;

    PageLoadCallback(ReadIssuePagerAdapter pagerAdapter, ProgressWheel wheel, TextView errorView) {
        this.pagerAdapter = pagerAdapter;
        this.wheel = wheel;
        this.errorView = errorView;
    }

    @Override
    public void onError() {
        // The toast uses the pager adapter's context, because the callback has no context of its
        // own.
        if (!pagerAdapter.isNetworkAvailable()) {
            Toast.makeText(pagerAdapter.context, pagerAdapter.context.getString(R.string.no_internet_toast_message),
                    Toast.LENGTH_SHORT).show();
        }
        wheel.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess() {
        wheel.setVisibility(View.INVISIBLE);
    }
}
