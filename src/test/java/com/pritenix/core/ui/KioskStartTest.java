/*
 * Starts the app the way Android does and checks the kiosk screen it shows, then checks that the
 * grid's document cursor is closed together with its view. No server rule is used here, so each
 * test creates the content providers itself through AndroidHost.createProviders.
 */
package com.pritenix.core.ui;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.R;
import com.pritenix.core.ui.widget.HeaderGridView;
import com.pritenix.whitelabel.KioskApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskStartTest {

    @Test
    public void appStartsAsAndroidStartsIt() throws Exception {
        // The runner must have built the application from the manifest, which yields
        // KioskApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof KioskApplication);
        AndroidHost.createProviders(RuntimeEnvironment.getApplication());
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        HeaderGridView grid = (HeaderGridView) activity.findViewById(R.id.gridview);
        assertNotNull(grid);
        assertNotNull(grid.getAdapter());
        // The action bar shows the app name in upper case.
        assertEquals(activity.getString(R.string.app_name).toUpperCase(), String.valueOf(activity.getSupportActionBar().getTitle()));
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        // The drawer holds five rows: login, two pages and two actions.
        assertEquals(5, ((ListView) activity.findViewById(R.id.navigationList)).getAdapter().getCount());
    }

    /**
     * The grid's adapter wraps the cursor adapter, so the cursor is reached through
     * getDecoratedBaseAdapter.
     */
    private static Cursor gridCursor(KioskActivity activity) {
        KioskFragment kiosk = (KioskFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        return ((CursorAdapter) kiosk.animationAdapter.getDecoratedBaseAdapter()).getCursor();
    }

    @Test
    public void kioskClosesTheCursorOfItsGridWithItsView() throws Exception {
        AndroidHost.createProviders(RuntimeEnvironment.getApplication());
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        Cursor documents = gridCursor(controller.get());
        // After the recreation, the old cursor must be closed and the new kiosk must hold a
        // different, open one.
        controller.recreate(); // rotation
        assertTrue(documents.isClosed());
        assertFalse(gridCursor(controller.get()).isClosed());
    }
}
