/*
 * Launches the app's launcher activity under Robolectric, alternating runs of pending syncs with
 * one-second waits until the kiosk grid shows covers or 60 seconds pass. It then draws the window
 * into a PNG, prints the featured header and each issue's name, paid label, state and new marker,
 * and asserts last, so the output appears even when covers never showed.
 */
package com.pritenix.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.data.model.PublishedDocumentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, against the server named by -Dpritenix.server (else the app's api_base_url), until its
 * first sync has landed and the covers show; saves a screenshot under target/screens/ and prints the issues the kiosk shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.createProviders(app);
        String server = System.getProperty("pritenix.server", "");
        // An empty property keeps the server URL the app already has.
        if (!server.isEmpty()) PritenixConfig.setWebservicebaseUrl(app, server);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher component is looked up from the manifest rather than named here; setup
        // takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        boolean shown = false;
        // Each round runs any syncs the app requested, then gives the UI one second to show
        // covers.
        for (long end = System.currentTimeMillis() + 60000; !shown && System.currentTimeMillis() < end; ) {
            AndroidHost.runRequestedSyncs(app);
            shown = AndroidHost.waitFor(() -> coversShown(activity, grid), 1);
        }

        // Advances the looper clock by a further second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the covers' fade-in and the grid's animation end

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/screens/kiosk.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + png.getPath());
        try (Cursor featured = DocumentQueries.queryPermittedDocuments(activity)) {
            // The first permitted document is printed as the featured header.
            if (featured.moveToFirst()) System.out.println("Featured header: " + PublishedDocument.fromCursor(featured, null).getName());
        }
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Grid entries that are not documents are skipped.
            if (!(adapter.getItem(i) instanceof PublishedDocument)) continue;
            PublishedDocument document = (PublishedDocument) adapter.getItem(i);
            // A null convert view makes the adapter build a fresh item view, which is read for its
            // labels.
            View item = adapter.getView(i, null, grid);
            boolean isNew = item.findViewById(R.id.new_issue_text_view).getVisibility() == View.VISIBLE;
            System.out.println("Issue: " + document.getName() + " | " + ((TextView) item.findViewById(R.id.issue_paid_label)).getText()
                    + " | " + PublishedDocumentState.getState(document) + (isNew ? " | new" : ""));
        }
        // Asserted after printing, so the screenshot and list are written even when the covers
        // never showed.
        assertTrue("the first sync landed and the covers show", shown);
    }

    /** The grid shows items and, if an issue is featured, its header; every cover and header image on screen has its picture. */
    private static boolean coversShown(Activity activity, GridView grid) {
        // A child with a thumbnail counts as an item, else one with imageView counts as a header,
        // else it is skipped.
        int items = 0, headers = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.item_kiosk_thumb);
            if (image != null) items++; else if ((image = grid.getChildAt(i).findViewById(R.id.imageView)) != null) headers++; else continue;
            // Any counted image without a bitmap means the covers are not ready yet.
            if (!(((ImageView) image).getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() == null) return false;
        }
        try (Cursor featured = DocumentQueries.queryPermittedDocuments(activity)) {
            // Needs at least one item, and a header unless no document is permitted: 3 items, no
            // header and 2 permitted documents give false.
            return items > 0 && (headers > 0 || featured.getCount() == 0);
        }
    }
}
