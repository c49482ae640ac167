/*
 * Binds kiosk grid cells to documents from the adapter's cursor. getView reuses each cell's child
 * views through a ViewHolder stored in the view tag. It sizes the cover to one column of the
 * screen width, then loads the stored cover file or queues its download. The new-issue label reads
 * the read-issues preference set, which SyncAdapter fills and trims.
 */
package com.pritenix.core.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.data.model.PublishedDocumentState;
import com.pritenix.core.helper.ImageDownloadScheduler;
import com.squareup.picasso.Picasso;

import java.io.File;

public class KioskItemAdapter extends DocumentCursorAdapter {
    private static final String tag = KioskItemAdapter.class.getSimpleName();

    private ImageDownloadScheduler downloadHelper;

    public KioskItemAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        downloadHelper = new ImageDownloadScheduler(context);
    }

    private static class ViewHolder {
        TextView titleView;
        ImageView thumbView;
        View progressView;
        View downloadIndicator;
        ImageView menuButton;
        TextView newIssueLabel;
        TextView paidLabel;
    }

    /**
     * Reads the dimension resource as a raw float and treats it as width over height, so the cover
     * height is the width divided by this value.
     */
    private static double getCoverAspectRatio(Context context) {
        TypedValue aspectRatioValue = new TypedValue();
        context.getResources().getValue(R.dimen.issue_cover_aspect_ratio, aspectRatioValue, true);
        return aspectRatioValue.getFloat();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // On first use the layout is inflated and its children are cached in the tag; a recycled
        // cell reads them back instead.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_kiosk, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.titleText);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.item_kiosk_thumb);
            holder.progressView = convertView.findViewById(R.id.kiosk_image_progress);
            holder.downloadIndicator = convertView.findViewById(R.id.item_kiosk_download_indicator);
            holder.menuButton = (ImageView) convertView.findViewById(R.id.item_options_menu);
            holder.newIssueLabel = (TextView) convertView.findViewById(R.id.new_issue_text_view);
            holder.paidLabel = (TextView) convertView.findViewById(R.id.issue_paid_label);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        PublishedDocument document;
        // If reading the row throws CursorIndexOutOfBoundsException, the cell is returned without
        // being rebound.
        try{
            document = PublishedDocument.fromCursor(cursor, context.getContentResolver());
        }catch (CursorIndexOutOfBoundsException ex){
            Log.w(tag, "CursorIndexOutOfBoundsException: " + ex.getLocalizedMessage());
            return convertView;
        }

        int numColumns = context.getResources().getInteger(R.integer.kiosk_num_columns);
        int coverImageWidth = context.getResources().getDisplayMetrics().widthPixels / numColumns;
        // For example, a 1080-pixel-wide screen with 3 columns gives 360-pixel-wide covers, and a
        // ratio of 0.75 gives ceil(360 / 0.75) = 480 pixels of height.
        int coverImageHeight = (int) Math.ceil(coverImageWidth / getCoverAspectRatio(context));
        // A document counts as new until its row ID is in the read-issues preference set.
        Boolean newDoc = !PritenixPreferences.getReadIssues(context).contains(String.valueOf(document.getId()));

        holder.titleView.setText(document.getName());
        // Clearing the bitmap keeps a recycled cell from showing the previous document's cover
        // while the new one loads.
        holder.thumbView.setImageBitmap(null);

        // The download indicator shows only for a document that has no stored PDF and is not new,
        // so a new document shows just its label.
        holder.downloadIndicator.setVisibility(!document.hasPdfDocumentFile() && !newDoc ? View.VISIBLE : View.INVISIBLE);
        holder.newIssueLabel.setVisibility(newDoc ? View.VISIBLE : View.GONE);

        holder.paidLabel.setText(PublishedDocumentState.getPriceLabel(document));

        if (document.getCoverImagePath() == null) {
            // a recycled row may still wait for the cover of the document it showed before
            Picasso.with(context).cancelRequest(holder.thumbView);
            downloadHelper.queueCoverImageDownload(document);
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            File file = new File(document.getCoverImagePath());

            Picasso.with(context)
                    .load(file)
                    .resize(coverImageWidth, coverImageHeight)
                    .centerInside()
                    .into(holder.thumbView);

            holder.progressView.setVisibility(View.INVISIBLE);
        }

        // A new listener is attached on every bind, so the menu of a recycled cell opens for the
        // document it shows now.
        holder.menuButton.setOnClickListener(new OpenMenuClickListener(this, document));

        return convertView;
    }

}
