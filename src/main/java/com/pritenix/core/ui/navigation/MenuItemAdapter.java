package com.pritenix.core.ui.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.core.R;
import com.pritenix.core.ui.menu.MenuItem;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

/**
 * Adapter for drawer rows using the view-holder pattern. Every bound property is set on each call
 * because rows are recycled.
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

    private static class ViewHolder {
        TextView titleView;
        ImageView iconView;
        View separatorView;
    }

    public MenuItemAdapter(Context context, ArrayList<MenuItem> items) {
        super(context, R.layout.item_menu, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get the data item for this position
        MenuItem item = getItem(position);

        // check to see if we're recycling an existing view
        ViewHolder viewHolder;

        // A new row is inflated only when no recycled view is given. Its child views are looked up
        // once and kept in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Need to create a new view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_menu, parent, false);

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.menuItemTextView);
            viewHolder.separatorView = convertView.findViewById(R.id.line);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.menuItemIcon);

            convertView.setTag(viewHolder);
        } else {
            // get out view holder again
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // check if we should show a separator above this MenuItem
        if (item.getHasSeperatorAbove()) {
            // Both branches are needed so that a recycled row does not keep another item's
            // separator. GONE also removes the separator's space.
            viewHolder.separatorView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.separatorView.setVisibility(View.GONE);
        }

        // populate the data into the template view using the data object
        viewHolder.titleView.setText(item.getText());

        // set icon if exists
        viewHolder.iconView.setVisibility(View.GONE);
        // The icon is hidden first and shown only for items that have one, so recycled rows never
        // show a stale image.
        if (item.getIconResource() != null) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(item.getIconResource());
        }

        // Do auto fittin
        AutofitHelper.create(viewHolder.titleView);

        // return the completed view to render on screen
        return convertView;
    }
}
