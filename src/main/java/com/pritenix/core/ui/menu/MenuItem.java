/*
 * Holds the data for one navigation menu row: title, optional subtitle, optional prepared
 * spannable text, optional icon resource, separator flag and click callback. Rows are made through
 * the constructors or through the nested Builder, which changes a single instance through the
 * setters and returns that same instance from build. When no spannable text was supplied, getText
 * builds it on each call from getTitle and getSubTitle, applying the configured menu font and
 * shrinking the subtitle. Subclasses that override those getters therefore change the rendered
 * text.
 */
package com.pritenix.core.ui.menu;

import android.support.annotation.DrawableRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;
import com.pritenix.core.ui.text.CustomFontSpan;

public class MenuItem {

    /**
     * When this is non-null it is returned as is, and title and subtitle no longer affect what is
     * displayed.
     */
    private SpannableString text;
    private String title = "";
    private String subTitle = "";
    /**
     * Null means no icon; the drawer adapter then hides the icon view.
     */
    @DrawableRes
    private Integer iconResource;
    /**
     * False for items made by the no-argument constructor or the Builder unless showSeparatorAbove
     * is called.
     */
    private Boolean hasSeperatorAbove = false;
    private MenuItemCallbacks listener;

    public static class Builder {

        /**
         * Build returns this same instance, so Builder calls made after build still change the
         * returned item.
         */
        private MenuItem menuItem;

        public Builder() {
            menuItem = new MenuItem();
        }

        public Builder addListener(MenuItemCallbacks listener) {
            this.menuItem.setListener(listener);
            return this;
        }

        public MenuItem build() {
            return menuItem;
        }

        public Builder icon(Integer iconResource) {
            this.menuItem.setIconResource(iconResource);
            return this;
        }

        public Builder showSeparatorAbove(boolean value) {
            this.menuItem.setHasSeperatorAbove(value);
            return this;
        }

        public Builder spannableString(SpannableString text) {
            this.menuItem.setText(text);
            return this;
        }

        public Builder subTitle(String subTitle) {
            this.menuItem.setSubTitle(subTitle);
            return this;
        }

        public Builder title(String title) {
            this.menuItem.setTitle(title);
            return this;
        }
    }

    /**
     * Used by Builder; leaves text and iconResource null and title and subtitle empty.
     */
    public MenuItem() { }

    public MenuItem(SpannableString text, Boolean hasSeperatorAbove, MenuItemCallbacks listener) {
        this.text = text;
        this.subTitle = "";
        this.hasSeperatorAbove = hasSeperatorAbove;
        this.listener = listener;
    }

    public MenuItem(String title, Boolean hasSeperatorAbove, MenuItemCallbacks listener) {
        this.title = title;
        this.subTitle = "";
        this.hasSeperatorAbove = hasSeperatorAbove;
        this.listener = listener;
    }

    public MenuItem(String title, Boolean hasSeperatorAbove, Integer iconResource, MenuItemCallbacks listener) {
        this.title = title;
        this.subTitle = "";
        this.hasSeperatorAbove = hasSeperatorAbove;
        this.listener = listener;
        this.iconResource = iconResource;
    }

    /**
     * Calls the getters rather than the fields so that subclass overrides apply. Example: title
     * "Settings" and subtitle "v2" give "Settings   v2", 13 chars. The font span covers 0 to 13,
     * and the 0.6 size span runs from 8 + 3 = 11 to 13, so only the subtitle shrinks.
     */
    private SpannableString generateGenericSpannable() {
        SpannableString ss = null;

        if (this.getSubTitle().isEmpty()) {
            ss = new SpannableString(this.getTitle());
            addFontType(ss);
        } else {
            ss = new SpannableString(this.getTitle() + "   " + this.getSubTitle());
            addFontType(ss);

            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
            int startPos = this.getTitle().length();

            // The three separator spaces are skipped, so they keep full size.
            ss.setSpan(sizeSpan, startPos + "   ".length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    /**
     * Reads the font name from app resources on every call; an empty name leaves the default font.
     * The span covers the whole string, subtitle included.
     */
    protected void addFontType(Spannable ss) {
        String fontName = PritenixCoreApplication.getInstance().getResources().getString(R.string.kiosk_custom_menu_title_font);
        if (fontName != null && !fontName.isEmpty()) {
            CustomFontSpan fontSpan = new CustomFontSpan(PritenixCoreApplication.getInstance().getApplicationContext(), fontName);
            ss.setSpan(fontSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    public Boolean getHasSeperatorAbove() {
        return this.hasSeperatorAbove;
    }
    public Integer getIconResource() {
        return this.iconResource;
    }
    public MenuItemCallbacks getListener() {
        return this.listener;
    }
    public String getSubTitle() {
        return this.subTitle;
    }
    /**
     * Generated text is rebuilt on each call and never cached, so changes to title, subtitle or
     * login state appear on the next call.
     */
    public SpannableString getText() {
        if(text == null){
            return generateGenericSpannable();
        }
        else {
            return this.text;
        }
    }
    public String getTitle() {
        return this.title;
    }

    public void setHasSeperatorAbove(Boolean to) {
        this.hasSeperatorAbove = to;
    }
    public void setIconResource(Integer to) {
        this.iconResource = to;
    }
    public void setListener(MenuItemCallbacks to) {
        this.listener = to;
    }
    public void setSubTitle(String to) {
        this.subTitle = to;
    }
    public void setText(SpannableString to) {
        this.text = to;
    }
    public void setTitle(String to) {
        this.title = to;
    }

}
