/*
 * Feeds a grid of page thumbnails for one issue. The item count is the page count, and each item
 * is the page image URL that the API client builds from the issue id and position. Each cell loads
 * that URL with Picasso and shows a progress wheel until GridImageLoadCallback hides it.
 */
package com.pritenix.core.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.pritenix.core.R;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixClientImpl;
import com.squareup.picasso.Picasso;

public class PreviewGridAdapter extends BaseAdapter {

    private final int issueId;
    private final int pageCount;
    private Activity activity;
    private LayoutInflater inflater;
    private boolean loaded = true;

    public PreviewGridAdapter(Activity activity, int issueId, int pageCount) {
        this.activity = activity;
        this.issueId = issueId;
        this.pageCount = pageCount;
    }

    /**
     * Fetches the client on every call and casts it to PritenixClientImpl, so the factory must
     * return that type or a ClassCastException follows.
     */
    public String getPageUrl(int position) {
        PritenixClientImpl pritenixClient = (PritenixClientImpl) PritenixApiClientFactory.getClient(activity);
        return pritenixClient.buildPageUrl(issueId, position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object getItem(int position) {
        return getPageUrl(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled cells skip inflation but still reload their image.
        if (view == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.preview_issue_layout, parent, false);
        }

        final ImageView img = (ImageView) view.findViewById(R.id.readIssueImageView);
        final ProgressWheel wheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        // Reset to visible because a recycled cell may have hidden the wheel after an earlier
        // load.
        wheel.setVisibility(View.VISIBLE);

        String imageUrl = getPageUrl(position);

        // Both dimensions come from the same height resource, so each image is fitted, centred,
        // inside a square of that size.
        Picasso.with(activity).
                load(imageUrl).
                resizeDimen(R.dimen.preview_grid_view_images_height, R.dimen.preview_grid_view_images_height).
                centerInside().
                into(img, new GridImageLoadCallback(this, wheel));

        return view;
    }
}
