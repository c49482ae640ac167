/*
 * Supplies a menu row whose displayed strings depend on login state. getTitle, getSubTitle and
 * getText each ask PritenixPreferences.isLoggedIn, using the stored context, and pick the login or
 * the logout variant. The item holds two pairs of plain strings and an optional pair of spannable
 * titles. When the spannable pair is incomplete, MenuItem builds the text itself from the
 * overridden getTitle and getSubTitle, so that path follows login state as well.
 */
package com.pritenix.core.ui.menu;

import android.content.Context;
import android.text.SpannableString;

import com.pritenix.core.PritenixConfig;
import com.pritenix.core.PritenixPreferences;

/**
 * Menu entry whose title, subtitle and text switch on whether PritenixPreferences reports a
 * logged-in user. The state is read on every call, so a login or logout shows once the rows are
 * redrawn.
 */
public class LoginLogoutMenuItem extends MenuItem {

    /**
     * Used for every login-state check and for the username lookup in getSubTitle.
     */
    protected Context context;

    /**
     * Plain titles default to empty, so the spannable constructor leaves them empty unless the
     * setters fill them in.
     */
    private String loginTitle = "";
    private String logoutTitle = "";

    private String loginSubTitle = "";
    private String logoutSubTitle = "";

    private SpannableString spannableLoginTitle;
    private SpannableString spannableLogoutTitle;

    /**
     * Passes an empty title to MenuItem and leaves its text null, so if either spannable here is
     * null, getText falls back to text generated from the empty plain titles.
     */
    public LoginLogoutMenuItem(Context context, SpannableString spannableLoginTitle, SpannableString spannableLogoutTitle, Boolean hasSeperatorAbove, MenuItemCallbacks listener) {
        super("", hasSeperatorAbove, listener);

        this.context = context;
        this.spannableLoginTitle = spannableLoginTitle;
        this.spannableLogoutTitle = spannableLogoutTitle;
    }

    /**
     * The spannable titles stay null here, so getText builds the text through MenuItem from these
     * strings unless setText has given MenuItem its own text.
     */
    public LoginLogoutMenuItem(Context context, String loginTitle, String logoutTitle, Boolean hasSeperatorAbove, MenuItemCallbacks listener) {
        super("", hasSeperatorAbove, listener);

        this.context = context;
        this.loginTitle = loginTitle;
        this.logoutTitle = logoutTitle;
    }

    public String getLoginSubTitle() {
        return this.loginSubTitle;
    }

    public String getLoginTitle() {
        return this.loginTitle;
    }

    public String getLogoutSubTitle() {
        return this.logoutSubTitle;
    }

    public String getLogoutTitle() {
        return this.logoutTitle;
    }

    @Override
    public String getSubTitle() {
        String subtitle = "";

        if (! PritenixPreferences.isLoggedIn(context)) {
            subtitle = getLoginSubTitle();
        } else {
            // An unset logout subtitle falls back to the stored login value under key "username",
            // so a logged-in row can show the user's name beside the logout title.
            if (getLogoutSubTitle().isEmpty()) {
                subtitle = PritenixConfig.getLoginValue(context, "username");
            } else {
                subtitle = getLogoutSubTitle();
            }
        }

        return subtitle;
    }

    @Override
    public SpannableString getText() {
        // Both spannables must be present; one on its own is ignored and the generic path is used.
        if( spannableLoginTitle != null && spannableLogoutTitle != null ){
            if( PritenixPreferences.isLoggedIn(context) == false ){
                return spannableLoginTitle;
            }
            else{
                return spannableLogoutTitle;
            }
        }
        else{
            return super.getText();
        }
    }

    @Override
    public String getTitle() {
        String title = "";

        if (! PritenixPreferences.isLoggedIn(context)) {
            title = getLoginTitle();
        } else {
            title = getLogoutTitle();
        }

        return title;
    }

    public void setLoginSubTitle(String loginSubTitle) {
        this.loginSubTitle = loginSubTitle;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public void setLogoutSubTitle(String logoutSubTitle) {
        this.logoutSubTitle = logoutSubTitle;
    }

    public void setLogoutTitle(String logoutTitle) {
        this.logoutTitle = logoutTitle;
    }

}
