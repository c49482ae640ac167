/*
 * Shows one thumbnail per page of a document in a grid whose column count adapts to the screen.
 * setupGridLayout computes columnWidth in pixels from the screen width and orientation, and the
 * adapter reads it to size every thumbnail, so it runs in each constructor and again whenever the
 * theme changes. setDocument installs an adapter that renders page previews asynchronously into
 * pooled bitmaps. Each recycled cell's holder cancels its earlier render before starting a new
 * one. show and hide fade the grid in and out around the displayed flag, and performItemClick
 * reports clicks to an internal listener before the normal click handling.
 */
package com.pspdfkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.utilities.BitmapPool;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.framework.views.utils.FadeInDrawable;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * A grid of document page thumbnails.
 */
public class PSPDFKitThumbnailGrid extends GridView {

    /**
     * Guards show and hide so repeated calls do nothing; hide's animation end also checks it, so a
     * show during the fade-out keeps the grid visible.
     */
    private boolean displayed;

    /**
     * Thumbnail width in pixels, set by setupGridLayout and read by the adapter's getView for
     * every cell.
     */
    private int columnWidth;

    /**
     * Used internally, to avoid overriding the OnItemClickListener.
     */
    private OnItemClickListener internalItemClickListener;

    private final LayoutInflater layoutInflater;

    private ThumbnailGridThemeConfiguration themeConfiguration;

    public PSPDFKitThumbnailGrid(Context context) {
        this(context, null);
    }

    public PSPDFKitThumbnailGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSPDFKitThumbnailGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupGridLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PSPDFKitThumbnailGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupGridLayout(context);
    }

    /**
     * Configures grid layout properties such as column widths, background, etc.
     */
    private void setupGridLayout(Context context) {
        // A configuration already set through setThemeConfiguration is kept; the default is built
        // only when none exists, as in the constructors.
        if (themeConfiguration == null) {
            themeConfiguration = new ThumbnailGridThemeConfiguration.Builder(context).build();
        }

        setBackgroundColor(themeConfiguration.getBackgroundColor());

        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        // screenWidthDp is in dp, so the column math stays in dp until the final multiplication by
        // density.
        float width = resources.getConfiguration().screenWidthDp;
        int numColumns;
        if (resources.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            numColumns = 3;
        } else {
            numColumns = 5;
        }
        // Spacing in dp between and around columns, so a row has numColumns + 1 gaps. Example:
        // portrait, 360dp wide, density 2 gives (360 - 4*12)/3 = 104dp, kept since it is over 100,
        // so 208px. At 300dp wide, (300 - 48)/3 = 84dp is raised to 100dp, giving 200px.
        float spacing = 12;

        //have at least 100dp for each column
        columnWidth = (int) (Math.max((width - (numColumns + 1) * spacing) / numColumns, 100) * density);
        setColumnWidth(columnWidth);
        // With AUTO_FIT the grid picks the column count from its real width and this column width;
        // leftover width goes into spacing, not into wider thumbnails.
        setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        setNumColumns(GridView.AUTO_FIT);
    }

    public void show() {
        if (!displayed) {
            displayed = true;
            // On Jelly Bean and later the code waits for a layout pass, so getHorizontalSpacing
            // returns the stretched spacing, then reuses it as vertical spacing and top and bottom
            // padding. The listener removes itself, so this runs once per show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int horizontalSpacing = getHorizontalSpacing();
                        setVerticalSpacing(horizontalSpacing);
                        setPadding(0, horizontalSpacing, 0, horizontalSpacing);
                    }
                });
            } else {
                // Older versions get a fixed vertical spacing of 100dp converted to pixels.
                float density = getResources().getDisplayMetrics().density;
                int spacing = (int) (100 * density);
                setVerticalSpacing(spacing);
            }

            // The view becomes visible before the fade to full opacity starts.
            setVisibility(View.VISIBLE);
            animate().alpha(1.0f);
        }
    }

    public void hide() {
        if (displayed) {
            displayed = false;
            // The end listener runs only if the grid is still hidden, and it clears itself so
            // later animations on the same animator do not trigger it.
            animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!displayed) {
                        super.onAnimationEnd(animation);
                        setVisibility(View.INVISIBLE);
                        animate().setListener(null);
                    }
                }
            });
        }
    }

    public boolean isDisplayed() {
        return displayed;
    }

    /**
     * A null document clears the adapter; otherwise each call builds a new adapter on the
     * application context.
     */
    public void setDocument(@Nullable PSPDFDocument document, PSPDFKitConfiguration configuration) {
        if (document == null) {
            setAdapter(null);
        } else {
            setAdapter(new ThumbnailGridAdapter(getContext().getApplicationContext(), document, configuration));
        }
    }

    /**
     * Sets the theming attributes for this view.
     *
     * @param themeConfiguration The settings to use.
     */
    public void setThemeConfiguration(ThumbnailGridThemeConfiguration themeConfiguration) {
        this.themeConfiguration = themeConfiguration;
        // Re-setup grid layout to account for the new configuration.
        setupGridLayout(getContext());
    }

    /**
     * Sets a listener that is notified of every item click.
     */
    /* package */ void setInternalOnItemClickListener(OnItemClickListener l) {
        internalItemClickListener = l;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Notify the internal listener, if set, before the regular click handling.
        if (internalItemClickListener != null) {
            // The internal listener always runs first; the return value still comes from the
            // regular click handling.
            internalItemClickListener.onItemClick(this, view, position, id);
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * Each item and its id are the zero-based page index, and the count is the document's page
     * count.
     */
    private class ThumbnailGridAdapter extends BaseAdapter {

        private final Context context;
        private final PSPDFDocument document;

        /**
         * Rendering options are copied once here, so later changes to the configuration reach the
         * grid only through a new setDocument.
         */
        private final int backgroundColor;
        private final boolean invertColors;
        private final boolean toGrayscale;

        public ThumbnailGridAdapter(Context context, PSPDFDocument document, PSPDFKitConfiguration configuration) {
            this.context = context;
            this.document = document;

            backgroundColor = configuration.getBackgroundColor();
            invertColors = configuration.isInvertColors();
            toGrayscale = configuration.isToGrayscale();
        }

        @Override
        public int getCount() {
            return document.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, @Nullable View convertView, @Nullable ViewGroup parent) {
            ThumbnailGridHolder holder;

            // A new cell inflates its layout and stores its holder in the view tag; a recycled
            // cell takes the holder from the tag and drops any color filter.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.pspdf__grid_thumbnail, parent, false);
                holder = new ThumbnailGridHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailGridHolder) convertView.getTag();
                holder.clearHighlight();
            }
            // Cancels the render started for the page this cell showed before, so a late result
            // cannot replace the new page's thumbnail.
            holder.unsubscribe();

            // Labels are one-based, so position 0 shows "1".
            final int pageNumber = position + 1;
            // Set current page number label.
            holder.pageLabel.setText(String.valueOf(pageNumber));

            PageSize pageSize = document.getInternal().getPageSize(position);
            // A zero width or height would divide by zero in the aspect ratio, so such pages get a
            // plain white placeholder and no render.
            if (pageSize.getWidth() != 0 && pageSize.getHeight() != 0) {
                final double aspectRatio = (double) pageSize.getWidth() / pageSize.getHeight();
                final int width = columnWidth;
                // Height keeps the page's aspect ratio, rounded up. Example: width 208px and a
                // 612x792 page give a ratio of about 0.7727, and 208 / 0.7727 = 269.2, so the
                // height is 270.
                final int height = (int) Math.ceil(width / aspectRatio);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.thumbnailImage.getLayoutParams();
                // Layout params are reassigned only when the size changes, which avoids a layout
                // request on each bind.
                if (params.width != width || params.height != height) {
                    // Set default layout size.
                    params.width = width;
                    params.height = height;
                    holder.thumbnailImage.setLayoutParams(params);
                }

                // Preset background color.
                ColorDrawable pageDrawable = new ColorDrawable(backgroundColor);
                // A background-colored placeholder shows until the render finishes.
                holder.thumbnailImage.setImageDrawable(pageDrawable);
                holder.thumbnailImage.setContentDescription(context.getString(R.string.pspdf__search_results_page,
                        pageNumber));

                // Renders that take longer than 200ms are flagged for the resulting drawable.
                final long startTime = SystemClock.uptimeMillis();
                // The placeholder just set is captured so FadeInDrawable can use it in the
                // transition.
                final Drawable placeholderDrawable = holder.thumbnailImage.getDrawable();
                final ThumbnailGridHolder currentHolder = holder;
                // Passes the holder's previous bitmap to the pool with the needed size and keeps
                // the result as the render target for this page.
                holder.pageBitmap = BitmapPool.obtain(holder.pageBitmap, width, height);
                holder.subscription = PageRenderer
                        .renderPreview(context, document.getInternal(), position, holder.pageBitmap, backgroundColor, invertColors, toGrayscale)
                        .map(new Func1<Bitmap, FadeInDrawable>() {
                            @Override
                            public FadeInDrawable call(Bitmap bitmap) {
                                // Elapsed time is measured when the bitmap arrives, before the
                                // switch to the main thread; over 200ms sets the flag passed to
                                // FadeInDrawable.
                                boolean renderingTookLong = SystemClock.uptimeMillis() - startTime > 200;
                                return new FadeInDrawable(context, bitmap, placeholderDrawable, renderingTookLong);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<FadeInDrawable>() {
                            @Override
                            public void onCompleted() {
                                // no operation
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures are only logged, so the cell keeps its placeholder.
                                Logger.log(Log.WARN, "PSPDFKit.ThumbnailGrid", "Failed to render page bitmap: " + e.getMessage());
                            }

                            @Override
                            public void onNext(FadeInDrawable d) {
                                // Runs on the main thread because of observeOn, and sets the
                                // drawable on the holder captured for this bind.
                                currentHolder.thumbnailImage.setImageDrawable(d);
                            }
                        });

                // Apply a bottom margin to the page label.
                ViewGroup.MarginLayoutParams textParams = (ViewGroup.MarginLayoutParams) holder.pageLabel.getLayoutParams();
                // Bottom margin of 20 pixels for the page label, set again on each bind with a
                // valid page size.
                textParams.setMargins(0 /** left */, 0 /** top */, 0 /** right */, 20 /*bottom*/);
            } else {
                Log.w("PSPDFKit.ThumbnailGrid", "Invalid page size for page " + position);
                holder.thumbnailImage.setImageDrawable(new ColorDrawable(Color.WHITE));
            }

            return convertView;
        }

        private class ThumbnailGridHolder {

            final ImageView thumbnailImage;
            final TextView pageLabel;
            /**
             * Kept between binds of the same cell so it can be handed back to the pool for the
             * next page.
             */
            public Bitmap pageBitmap;

            /**
             * Render currently in progress for this cell, or null when none is running.
             */
            Subscription subscription;

            private ThumbnailGridHolder(View view) {
                thumbnailImage = (ImageView) view.findViewById(R.id.pspdf__thumbnail_image);
                pageLabel = (TextView) view.findViewById(R.id.pspdf__thumbnail_page_label);
            }

            public void clearHighlight() {
                thumbnailImage.clearColorFilter();
            }

            public void unsubscribe() {
                if (subscription != null) {
                    subscription.unsubscribe();
                    subscription = null;
                }
            }
        }
    }
}
