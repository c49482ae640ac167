/*
 * Main kiosk screen. It sets up the sync account, titles the action bar and shows a KioskFragment.
 * It also routes document picks, drawer items and menu actions such as login, feedback and links
 * to other activities. Selections from the fragment and from OpenDocumentInPreviewEvent both go
 * through one ArticleSelectionHandler. Starting the activity clears the new-issue notification and
 * its stored titles, as dismissing the notification does.
 */
package com.pritenix.core.ui;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;

import com.pritenix.core.IssueReadTracker;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.events.OpenDocumentInPreviewEvent;
import com.pritenix.core.ui.menu.MenuItem;
import com.pritenix.core.ui.menu.MenuItemManager;
import com.pritenix.core.ui.navigation.BaseNavigationActivity;
import com.pritenix.core.ui.navigation.MenuDrawerFragment;
import com.pritenix.core.ui.text.CustomFontSpan;

import java.util.HashSet;
import java.util.Locale;

public class KioskActivity extends BaseNavigationActivity
        implements KioskFragment.OnArticleSelectedListener, MenuDrawerFragment.DrawerItemSelectedListener {

    private static final String TAG = KioskActivity.class.getSimpleName();
    private final ArticleSelectionHandler onArticleSelectedListener = new ArticleSelectionHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyncHelper.setupSyncAccount(getApplicationContext());
        setUpActionBarTitle();
        startKioskFragmentTransaction(savedInstanceState);
    }

    private void startKioskFragmentTransaction(final Bundle savedInstanceState) {
        // On recreation the fragment manager restores the earlier KioskFragment, so adding one
        // only on a fresh start keeps a single copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, KioskFragment.newInstance())
                    .commit();
        }
    }

    private void setUpActionBarTitle() {
        final ActionBar actionBar = getSupportActionBar();
        final String fontName = getApplicationContext().getString(R.string.kiosk_custom_actionbar_title_font);
        // When a font name is set, the title is the app name in upper case with the custom font
        // spanned over all of it. Otherwise the plain app name is shown.
        if (fontName != null && fontName.length() > 0) {
            final SpannableString text = new SpannableString(getString(R.string.app_name).toUpperCase(Locale.getDefault()));
            text.setSpan(new CustomFontSpan(this, fontName), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);
        } else {
            actionBar.setTitle(getString(R.string.app_name));
        }
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onArticleSelected(final PublishedDocument document, final ContentResolver contentResolver) {
        // The contentResolver argument is not passed on. The activity's own resolver is used
        // instead.
        onArticleSelectedListener.onArticleSelected(document, getContentResolver());
    }

    /**
     * Opens the document carried by the event.
     */
    public void onEvent(final OpenDocumentInPreviewEvent event) {
        // This goes through onArticleSelected so that events and fragment picks take the same
        // path.
        onArticleSelected(event.getDocument(), getContentResolver());
    }

    @Override
    public void onMenuDrawerItemSelected(final Integer position) {
        super.onMenuItemSelected(position);
        final MenuItem menuItem = MenuItemManager.getInstance().getMenuItemAtIndex(position);

        // A position with no menu item, or an item without a listener, does nothing beyond the
        // base class handling.
        if (menuItem != null && menuItem.getListener() != null) {
            menuItem.getListener().menuItemSelected(menuItem, this);
        }
    }

    public void openInAppBrowserWithUrl(final String url, final String title) {
        final Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("ACTIVITY_TITLE_EXTRA", title);
        intent.putExtra("ACTIVITY_URI_EXTRA", url);
        intent.putExtra("ACTIVITY_WEBVIEW_BACK_AS_UP_EXTRA", false);
        startActivity(intent);
    }

    public void openLoginActivityOrLogout() {
        if (!PritenixPreferences.isLoggedIn(this)) {
            final Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        else {
            // delete all user data
            PritenixPreferences.deleteUserData(this, false);
            // This branch shows no login screen. It deletes the user data, then requests a sync
            // and resets IssueReadTracker.
            SyncHelper.requestSync(this, false);
            IssueReadTracker.getInstance().reset();
        }
    }

    public void startFeedbackActivity(final String address, final String subject, final String message) {
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // Subject and body are Uri-encoded so that spaces, & or ? cannot break the mailto query,
        // and "Hi & bye" becomes Hi%20%26%20bye. The address goes in unencoded.
        sendIntent.setData(Uri.parse("mailto:" + address + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)));

        startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback_description)));
    }

    public void startOpenInBrowserActivity(final String url) {
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse(url));

        startActivity(sendIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, including a return from another screen, so the notification
        // never outlasts a visit to the kiosk.
        clearNewIssueNotification();
    }

    private void clearNewIssueNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This is the same id GcmIntentService posts under. Emptying the title set afterwards
        // makes the next push count from one.
        notificationManager.cancel(PritenixCoreApplication.newIssueNotificationId);
        PritenixPreferences.setNewIssueTitleList(this, new HashSet<String>());
    }
}
