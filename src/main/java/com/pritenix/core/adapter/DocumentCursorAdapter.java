/*
 * Base cursor adapter that turns rows of its cursor into PublishedDocument objects. getItem and
 * getDocument both build a new object from the row at a position. The empty bindView and the
 * null-returning newView leave all view creation to a subclass's getView.
 */
package com.pritenix.core.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.pritenix.core.data.model.PublishedDocument;

public abstract class DocumentCursorAdapter extends CursorAdapter {

    protected LayoutInflater inflater;
    protected Context context;

    public DocumentCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Moves the shared cursor to the requested position before reading it, and the cursor stays at
     * that position afterwards.
     */
    public PublishedDocument getDocument(int position) {
        getCursor().moveToPosition(position);
        return PublishedDocument.fromCursor(getCursor(), context.getContentResolver());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // do nothing
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getDocument(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

}
