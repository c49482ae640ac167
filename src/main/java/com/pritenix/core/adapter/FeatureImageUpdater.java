/*
 * Builds or updates the kiosk header from the first permitted document, and must run on the UI
 * thread, where KioskHeaderController posts it. When that document has a feature image path, it
 * attaches the header once and shows the download indicator if no PDF is stored. It then loads the
 * image with Picasso, and FeatureImageCallback finishes the header after a successful load.
 */
package com.pritenix.core.adapter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pritenix.core.R;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.squareup.picasso.Picasso;

import java.io.File;

class FeatureImageUpdater implements Runnable {
    final KioskHeaderController controller;

    FeatureImageUpdater(KioskHeaderController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ContentResolver resolver = controller.activity.getContentResolver();
        Cursor cursor = DocumentQueries.queryPermittedDocuments(controller.activity);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            PublishedDocument latest = PublishedDocument.fromCursor(cursor, resolver);

            if (latest.getFeatureImagePath() != null) {
                int imageWidth = controller.activity.getResources().getDisplayMetrics().widthPixels;
                int imageHeight = controller.activity.getResources().getDisplayMetrics().heightPixels;

                Log.i(KioskHeaderController.TAG, "displaying header image: " + latest.getFeatureImagePath());

                // Only this code creates the header, and HeaderHideListener sets headerView back
                // to null, so repeated runs reuse one attached header.
                if (controller.headerView == null) {
                    controller.headerView = View.inflate(controller.activity, R.layout.header_kiosk, null);
                    controller.gridView.addHeaderView(controller.headerView);

                    // The top padding drops to 0 while the header is shown, and HeaderHideListener
                    // restores the item margin when the header is removed.
                    controller.gridView.setPadding(controller.gridView.getPaddingLeft(), 0, controller.gridView.getPaddingRight(), controller.gridView.getPaddingBottom());
                    controller.gridView.scrollTo(0, 0);
                }

                ImageView imageView = (ImageView) controller.headerView.findViewById(R.id.imageView);
                View downloadIndicator = controller.headerView.findViewById(R.id.header_kiosk_download_indicator);

                downloadIndicator.setVisibility(latest.hasPdfDocumentFile() ? View.INVISIBLE : View.VISIBLE);

                // The image is scaled to fit inside the screen with its aspect ratio kept. For
                // example, on a 1080x1920 screen a 2000x1000 image scales by min(0.54, 1.92) and
                // loads at 1080x540.
                Picasso.with(controller.activity)
                        .load(new File(latest.getFeatureImagePath()))
                        .resize(imageWidth, imageHeight)
                        .centerInside()
                        .into(imageView, new FeatureImageCallback(this));
            }
        }
        cursor.close();
    }
}
