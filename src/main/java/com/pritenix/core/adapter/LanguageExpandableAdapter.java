/*
 * Expandable list adapter for choosing a language, where each group name keys a list of child
 * language names in childrenMap. A child row shows an indicator when it is the selected language,
 * and gets a gray default label when it is the default one. Group and child rows are inflated new
 * on every call and convertView is ignored. Group and child IDs are plain positions.
 */
package com.pritenix.core.adapter;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;

import java.util.HashMap;
import java.util.List;

public class LanguageExpandableAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<String> groups;
    private HashMap<String, List<String>> childrenMap;
    private String selectedLanguage;
    private String defaultLanguage;

    public LanguageExpandableAdapter(LayoutInflater inflater, List<String> groups,
                                     HashMap<String, List<String>> childrenMap,
                                     String selectedLanguage, String defaultLanguage) {
        this.inflater = inflater;
        this.groups = groups;
        this.childrenMap = childrenMap;
        this.selectedLanguage = selectedLanguage;
        this.defaultLanguage = defaultLanguage;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Assumes childrenMap has an entry for the group; getChildrenCount is the only method here
     * that checks for a missing entry.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenMap.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String parentItem = groups.get(groupPosition);
        String childItem = childrenMap.get(parentItem).get(childPosition);
        View result = inflater.inflate(R.layout.item_child_language, parent, false);
        TextView textView = (TextView) result.findViewById(android.R.id.text1);

        // For example, with "English" the text becomes "English" plus a space plus the indicator,
        // and the gray span runs from index 8 (7 letters plus the space) to the end.
        if (childItem.equals(defaultLanguage)) {
            // Resources come from the application instance, not from the inflater's context.
            Resources r = PritenixCoreApplication.getInstance().getResources();
            String indicator = r.getString(R.string.default_language_indicator);
            SpannableString spannable = new SpannableString(childItem + " " + indicator);

            spannable.setSpan(new ForegroundColorSpan(r.getColor(R.color.text_light_gray)),
                    childItem.length() + " ".length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannable);
        } else {
            textView.setText(childItem);
        }

        ImageView indicator = (ImageView) result.findViewById(R.id.child_selected_indicator);
        // Both checks use equals, so a language that is both the default and the selected one gets
        // the gray label and the indicator.
        if (childItem.equals(selectedLanguage)) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }

        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a position past the end of groups or a group with no map entry, so such a
        // group expands to nothing instead of throwing.
        return (groupPosition < groups.size()) && (childrenMap.get(groups.get(groupPosition)) != null)
                ? childrenMap.get(groups.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String parentItem = groups.get(groupPosition);
        View result = inflater.inflate(R.layout.item_parent_language, parent, false);
        TextView textView = (TextView) result.findViewById(android.R.id.text1);
        textView.setText(parentItem);
        return result;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A null groups list also counts as empty.
        return groups == null || groups.isEmpty();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
