package com.pritenix.core.ui.navigation;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritenix.core.R;
import com.pritenix.core.ui.menu.MenuItem;
import com.pritenix.core.ui.menu.MenuItemManager;

import java.util.ArrayList;

/*
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class MenuDrawerFragment extends NavigationDrawerHost implements MenuItemManager.Callbacks {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    DrawerItemSelectedListener itemSelectedListener;
    /**
     * This adapter is replaced whenever the manager reports a change with a non-empty list;
     * refreshItems acts on whichever adapter is current.
     */
    private MenuItemAdapter adapter;

    private DrawerLayout drawerLayout;
    private ListView navigationList;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    ActionBarDrawerToggle drawerToggle;
    private View drawerView;

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    @Override
    public ActionBarDrawerToggle setUpDrawer(int fragmentId,
                                             DrawerLayout drawerLayout,
                                             Toolbar toolbar) {

        // drawerView is this fragment's own view in the activity layout, and both the open check
        // and closeDrawer act on it.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // DrawerSyncRunnable reads drawerToggle from this fragment, so it must be assigned before
        // the runnable is posted.
        drawerToggle = new ActivityDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new DrawerSyncRunnable(this));
        drawerLayout.setDrawerListener(drawerToggle);

        Activity activity = this.getActivity();

        // An ActionBarActivity exposes the toolbar-backed support action bar. Other activities
        // fall back to the platform bar, which may be null.
        if (activity instanceof ActionBarActivity) {
            ((ActionBarActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            ActionBar actionBar = activity.getActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        return drawerToggle;
    }

    @Override
    public boolean isDrawerOpen() {
        // Returns false before setUpDrawer has run.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public void closeDrawer() {
        // Does nothing before setUpDrawer has run.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Redraws the existing rows so items whose text depends on login state, such as
     * LoginLogoutMenuItem, show the current state.
     */
    public void refreshItems(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Callback that should be called when the dataset inside the MenuItemManger changes.
     */
    @Override
    public void menuItemMangerDatasetChanged() {
        // Needs onCreateView to have run, because navigationList is used here. An empty manager
        // leaves the current adapter in place and tells it that its list changed; otherwise a new
        // adapter is bound to the manager's live list.
        if (MenuItemManager.getInstance().menuItemsCount() > 0) {
            adapter = new MenuItemAdapter(getActivity(), MenuItemManager.getInstance().getMenuItems());
            navigationList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registers as the manager's only listener, replacing any earlier one. The activity must
        // implement DrawerItemSelectedListener.
        try {
            MenuItemManager.getInstance().setListener(this);
            itemSelectedListener = (DrawerItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_drawer, container, false);

        navigationList = (ListView) rootView.findViewById(R.id.navigationList);

        // The list starts empty, and rows appear once the manager reports a change.
        ArrayList<MenuItem> items = new ArrayList<>();

        adapter = new MenuItemAdapter(getActivity(), items);
        navigationList.setAdapter(adapter);

        navigationList.setOnItemClickListener(new NavigationItemClickListener(this));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that clicks after detach are dropped; NavigationItemClickListener checks it
        // for null.
        itemSelectedListener = null;
        // The manager no longer tells this detached fragment of changes; the next attach registers.
        MenuItemManager.getInstance().setListener(null);
    }

    /**
     * Implemented by the hosting activity. It receives the clicked row's position, which is the
     * manager's index while the adapter is bound to the manager's list.
     */
    public interface DrawerItemSelectedListener {
        void onMenuDrawerItemSelected(Integer menuItemPosition);
    }
}
