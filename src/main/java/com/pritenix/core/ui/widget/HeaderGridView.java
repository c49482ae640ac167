/*
 * Wraps any ListAdapter in HeaderAdapter, which puts headers.size() times the column count of
 * placeholder cells before the wrapped items and shifts every later position by that number. Each
 * header sits in a HeaderGridItem that measures itself to the grid's inner width, and invisible
 * cells of the header's height fill the rest of its row. Adding or removing a header only notifies
 * the adapter. The column count used is the requested one, or else the grid's own.
 */
package com.pritenix.core.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.pritenix.core.R;

import java.util.ArrayList;

/**
 * A GridView with header views above its items. Each header fills one row: its first cell holds
 * the header at the grid's full width, the other cells of the row are empty. Header cells give no
 * item, so position 0 is the first header while one is shown.
 */
public class HeaderGridView extends GridView {

    /**
     * List order is display order: the first header fills the first row.
     */
    private final ArrayList<HeaderGridItem> headers = new ArrayList<>();
    private HeaderAdapter headerAdapter;
    /**
     * Last value passed to setNumColumns; it can be AUTO_FIT, which is negative, and columns()
     * then uses the laid-out count instead.
     */
    private int requestedColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts without headers, with the top margin that the grid keeps while no header is shown.
     */
    public void initHeader() {
        headers.clear();
        // Only the top padding is reset, to the margin dimension; the other sides keep their
        // values.
        setPadding(getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.kiosk_item_margins), getPaddingRight(), getPaddingBottom());
        notifyHeadersChanged();
    }

    public void addHeaderView(View view) {
        // Wrapped at once, which also sets up the header's options button if it has one.
        headers.add(new HeaderGridItem(view));
        notifyHeadersChanged();
    }

    public void removeHeaderView(View view) {
        for (HeaderGridItem item : headers) {
            if (item.header == view) {
                // The method returns right after removing, so the loop never goes on over the
                // changed list; only the first match is removed.
                headers.remove(item);
                // Detaches the header from its wrapper, so the view can be given to another parent
                // later.
                item.removeView(view);
                notifyHeadersChanged();
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is allowed; the wrapper then shows only headers.
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Also called by GridView's constructor with the layout's value.
        super.setNumColumns(numColumns);
        requestedColumns = numColumns;
    }

    private int columns() {
        // Requested 3 gives 3, and AUTO_FIT with 4 laid-out columns gives 4. The result is at
        // least 1, so the adapter's division and modulo never see 0.
        return requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
    }

    private void notifyHeadersChanged() {
        // Headers can be added before any adapter is set; they appear once setAdapter wraps one.
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds a header at the grid's full width and opens the featured issue's menu from its
     * options button.
     */
    public class HeaderGridItem extends FrameLayout {
        /**
         * The caller's own view, which removeHeaderView matches by identity.
         */
        final View header;

        HeaderGridItem(View header) {
            super(HeaderGridView.this.getContext());
            this.header = header;
            addView(header);
            View menuButton = header.findViewById(R.id.item_options_menu);
            if (menuButton != null) {
                // OpenMenuClickListener receives this wrapper, not the header view.
                menuButton.setOnClickListener(new OpenMenuClickListener(this));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's measured width less its side padding: 1080 wide with 24 px on each side
            // gives 1032. It is clamped at 0 before the grid has been measured.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // Changes in the wrapped adapter are passed on, so the grid lays out again
                        // with the headers still in front.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }
        }

        int headerCells() {
            // With 2 headers in 3 columns, cells 0 to 5 are header cells, so wrapped item 0 is at
            // position 6.
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + (adapter != null ? adapter.getCount() : 0);
        }

        @Override
        public Object getItem(int position) {
            // Header cells have no item; later positions map to the wrapped adapter by subtracting
            // headerCells, as getItemId does too.
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            // With no wrapped adapter, ids are not stable.
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // The header type is not counted, as cells of that special type are never recycled.
            return adapter != null ? adapter.getViewTypeCount() : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are not kept between layouts, so the row is measured again with the header's current height.
            return position < headerCells() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each position, so the filler cells
            // stay disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the first cell of a header row is enabled: in 3 columns, cells 0 and 3, but not
            // 1, 2, 4 or 5.
            return position < headerCells() ? position % columns() == 0 : adapter.isEnabled(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // Row of this cell: in 3 columns, position 4 belongs to header 1.
            final HeaderGridItem item = headers.get(position / columns());
            if (position % columns() == 0) {
                // The same wrapper instance is returned every time, so a header view is never
                // built twice.
                return item;
            }
            // An empty cell as high as its header, so the next row starts below the header.
            View emptyCell = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Takes the width from the grid's cell spec and the height from the header
                    // wrapper's last measure, which is 0 until that wrapper has been measured.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), item.getMeasuredHeight());
                }
            };
            // Invisible rather than gone, so it still takes its space in the row.
            emptyCell.setVisibility(INVISIBLE);
            return emptyCell;
        }
    }
}
