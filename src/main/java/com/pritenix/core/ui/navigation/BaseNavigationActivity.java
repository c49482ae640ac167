/*
 * Base activity that hosts a navigation drawer and reacts to login state changes. onCreate
 * inflates the drawer layout and gets the toggle from the drawer fragment; on the first session it
 * also syncs the push token using the stored permissions. While resumed it is registered for
 * sticky EventBus events. Login, logout and server-forced logout each remove their event, show a
 * toast, request a sync and refresh the drawer rows. They then either fetch permissions to resync
 * the push token or register the device for push.
 */
package com.pritenix.core.ui.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.events.ForcedLoggedOutEvent;
import com.pritenix.core.events.LoggedOutEvent;
import com.pritenix.core.events.LoginSuccessfulEvent;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixCallback;
import com.pritenix.core.service.push.PushTokenManager;
import com.pritenix.core.ui.SuperToastFactory;
import com.pritenix.core.ui.ThemedActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BaseNavigationActivity extends ThemedActivity {

    /**
     * Package-visible so that helper classes such as PermissionsFetchCallback log under the same
     * tag.
     */
    static final String TAG = BaseNavigationActivity.class.getSimpleName();

    /**
     * Whatever NavigationDrawerHost sits in R.id.navigation_drawer; rows are refreshed only when
     * it is a MenuDrawerFragment.
     */
    private NavigationDrawerHost menuFragment;
    private DrawerLayout menuDrawerLayout;
    /**
     * Set from setUpDrawer in onCreate; onConfigurationChanged, onPostCreate and
     * onOptionsItemSelected all depend on it.
     */
    private ActionBarDrawerToggle menuDrawerToggle;

    /**
     * When logged in, requests permissions with the stored user token, and
     * PermissionsFetchCallback syncs the push token with the returned list. When logged out, it
     * only registers the device for push.
     */
    private void fetchPermissionAndIfPlayServicesAvailableUpdatePushTokenOnPritenixServer(Context context){
        if(PritenixPreferences.isLoggedIn(context) == true){
            PritenixCallback callback = new PermissionsFetchCallback(this, context);
            PritenixApiClientFactory.getClient(context).getPermissions(PritenixPreferences.getUserToken(context), callback);
        }
        else{
            PushTokenManager.registerDevice(context);
        }
    }

    /**
     * Package-visible so ForcedLogoutRunnable can use it. The steps run in order: sync request,
     * row refresh so LoginLogoutMenuItem rows redraw, then the push step.
     */
    final void performLogoutTasks(){
        SyncHelper.requestSync(this, false);
        if (menuFragment instanceof MenuDrawerFragment) {
            ((MenuDrawerFragment) menuFragment).refreshItems();
        }

        fetchPermissionAndIfPlayServicesAvailableUpdatePushTokenOnPritenixServer(this);
    }


    /**
     * Maps exact density constants to bucket names, used only for the log line. Densities between
     * buckets, such as 420 dpi, fall through to "none".
     */
    private String retrieveDisplayClass(){
        String displayClass = "none";

        int dpi = getResources().getDisplayMetrics().densityDpi;

        switch(dpi){
            case DisplayMetrics.DENSITY_LOW:
                displayClass = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                displayClass = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                displayClass = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                displayClass = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                displayClass = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                displayClass = "xxxhdpi";
                break;
            default:
                displayClass = "none";
                break;
        }

        return displayClass;
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the activity handles back only when the drawer is
        // closed.
        if (menuFragment.isDrawerOpen()) {
            menuFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the toggle indicator matched to the new configuration.
        menuDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_navigation);

        // The toolbar may be absent from the layout; it is then not set as action bar, and
        // setUpDrawer receives null.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Log.i(TAG, "DisplayClass: " + retrieveDisplayClass());

        // set up the drawer list
        menuFragment = (NavigationDrawerHost)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        menuDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Must run after setContentView, because the fragment looks up its own view by id in the
        // activity.
        menuDrawerToggle = menuFragment.setUpDrawer(R.id.navigation_drawer, menuDrawerLayout, toolbar);


        // Tags are the permissions stored locally, so no server call is needed at start.
        if (PritenixCoreApplication.getInstance().consumeFirstSession()) {
            Log.d(TAG, "AppStart send GCM Token");

            List<String> tags = new ArrayList<>();

            tags.addAll(PritenixPreferences.getPermissions(this));

            PushTokenManager.syncToken(this, tags);
        }

    }

    /**
     * Removing the sticky event keeps a later registerSticky from delivering it again. Handling is
     * posted to the UI thread because EventBus calls onEvent on the posting thread, and the toast
     * and drawer refresh touch views.
     */
    public void onEvent(ForcedLoggedOutEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        runOnUiThread(new ForcedLogoutRunnable(this));
    }

    /**
     * Shows a success toast, then runs the shared logout steps.
     */
    public void onEvent(LoggedOutEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        SuperToastFactory.createSuccessToast(this, getString(R.string.logout_successful)).show();
        performLogoutTasks();
    }

    /**
     * Runs the same steps as logout in a different order, so the new user's permissions drive the
     * push token sync.
     */
    public void onEvent(LoginSuccessfulEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        SyncHelper.requestSync(this, false);
        SuperToastFactory.createSuccessToast(this, getString(R.string.login_successful)).show();
        if (menuFragment instanceof MenuDrawerFragment) {
            ((MenuDrawerFragment) menuFragment).refreshItems();
        }

        fetchPermissionAndIfPlayServicesAvailableUpdatePushTokenOnPritenixServer(this);
    }

    /**
     * Closes the drawer after a selection; the position is not used here.
     */
    public void onMenuItemSelected(Integer position) {
        if (menuFragment.isDrawerOpen()) {
            menuFragment.closeDrawer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the drawer button first; other items go to the superclass.
        if (menuDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, sticky events wait and are delivered by registerSticky in onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        menuDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().registerSticky(this);

        // A sync is requested on every resume for as long as the migration flag stays set.
        if(PritenixPreferences.getNeedsUpdateAfterMigration(this)){
            SyncHelper.requestSync(this, false);
        }
    }


}
