/*
 * Pages through one issue in a ViewPager and creates each page on demand. instantiateItem inflates
 * a page layout, builds the page image URL from the issue id and position, and has Picasso load it
 * sized to the screen. PageLoadCallback then updates the wheel and the error text. destroyItem and
 * isViewFromObject treat the returned object as the page's root view, which must be a
 * RelativeLayout for their casts to succeed.
 */
package com.pritenix.core.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.pritenix.core.R;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixClientImpl;
import com.squareup.picasso.Picasso;

public class ReadIssuePagerAdapter extends PagerAdapter {

    /**
     * Package-visible so PageLoadCallback can show its toast and read strings.
     */
    Context context;
    private final int issueId;
    private final int pageCount;
    private LayoutInflater inflater;
    private boolean loaded = true;

    public ReadIssuePagerAdapter(Context context, int issueId, int pageCount) {
        super();
        this.context = context;
        this.issueId = issueId;
        this.pageCount = pageCount;
    }

    /**
     * Counts a network that is still connecting as available; returns false when there is no
     * active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.read_issue_page, container,
                false);

        ImageView imgDisplay = (ImageView) itemView.findViewById(R.id.readIssueImageView);
        final ProgressWheel wheel = (ProgressWheel)itemView.findViewById(R.id.progress_wheel);
        final TextView loadIssueErrorMessage = (TextView) itemView.findViewById(R.id.loadIssueErrorMessage);

        // The screen's pixel size is the resize target, so each page is decoded no larger than the
        // display while centerInside keeps its aspect ratio.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // The error text starts hidden; only PageLoadCallback.onError shows it.
        loadIssueErrorMessage.setVisibility(View.GONE);

        // The cast requires the factory to return a PritenixClientImpl.
        PritenixClientImpl pritenixClient = ((PritenixClientImpl) PritenixApiClientFactory.getClient(context));
        String imageUrl = pritenixClient.buildPageUrl(issueId, position);

        Picasso.with(context)
                .load(imageUrl)
                .resize(screenWidth, screenHeight)
                .centerInside()
                .placeholder(R.drawable.progress_horizontal_holo_light)
                .into(imgDisplay, new PageLoadCallback(this, wheel, loadIssueErrorMessage));

        ((ViewPager) container).addView(itemView);

        // The inflated view is the key object that ViewPager passes back to destroyItem and
        // isViewFromObject.
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

}
