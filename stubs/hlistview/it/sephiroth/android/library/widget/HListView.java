// Stand-in for it.sephiroth's HListView: a small horizontal list holding one view per adapter item, with click and selection.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout row;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };
    private ListAdapter adapter;
    private int selection = -1;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    private void populate() {
        row.removeAllViews();
        for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
            final int p = position;
            // A fresh view is built for every item, with no view to reuse, where the library's
            // list makes views only for visible items and recycles them.
            View item = adapter.getView(position, null, row);
            item.setOnClickListener(v -> performItemClick(v, p, adapter.getItemId(p)));
            row.addView(item);
        }
        setSelection(selection);
    }

    /** Marks the item at position selected and scrolls it into view. */
    @Override
    public void setSelection(int position) {
        selection = position;
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(i == position);
        }
        final View item = row.getChildAt(position);
        if (item != null) {
            // This scrolls smoothly to centre the item, whereas the library's list jumps to it
            // without animation.
            post(() -> smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0));
        }
    }
}
