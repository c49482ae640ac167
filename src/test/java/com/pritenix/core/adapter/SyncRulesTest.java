/*
 * Exercises the document sync under Robolectric against the stub server from the
 * AndroidHost.AppWithServer rule. It covers requests signed with the configured app secret, the
 * forced logout when the user token is refused, removal of documents that left the server, the
 * database upgrade on kiosk start, provider change notifications, error reporting with the server
 * down, cursor-to-document mapping and the two comparators. Most tests call sync, which requests
 * one sync and has AndroidHost run exactly the requested ones, then read the provider's document
 * ids in row-id order. The download helper fakes a finished download by writing a file and storing
 * its path in the row, which the deletion rules then see.
 */
package com.pritenix.core.adapter;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.PritenixConfig;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.events.ForcedLoggedOutEvent;
import com.pritenix.core.network.PritenixCallback;
import com.pritenix.core.network.PritenixClientImpl;
import com.pritenix.core.network.PritenixNetworkErrorException;
import com.pritenix.core.provider.DocumentsContentProvider;
import com.pritenix.core.provider.ProviderUris;
import com.pritenix.core.provider.ProviderUris.DocumentsTable;
import com.pritenix.core.provider.ProviderUris.PagesInfosTable;
import com.pritenix.core.service.PritenixAccountService;
import com.pritenix.core.ui.KioskActivity;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * The rule supplies the stub server as host.server; tests change what it serves by rewriting
     * its data files through AndroidHost.editServerData.
     */
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checksumIsTheOneTheServerChecks() throws Exception {
        PritenixClientImpl client = PritenixClientImpl.getInstance(app);
        // With no user logged in, the server lists three documents; the logged-in sync in the next
        // test sees a fourth.
        assertEquals(3, client.getPublishedDocuments().getDocuments().size());
        // status opens the URL directly, outside Retrofit, so the page URL has to be accepted on
        // its own.
        assertEquals(200, status(client.buildPageUrl(11, 0)));

        // After the secret is swapped, the Retrofit call and a page URL built afterwards must both
        // get 403, which shows that both carry something derived from the secret.
        PritenixConfig.setAppSecret(app, "not-the-secret");
        try {
            client.getPublishedDocuments();
            fail("a wrong secret was accepted");
        } catch (RetrofitError e) {
            // The error must carry an HTTP response with status 403, not a connection failure.
            assertEquals(403, e.getResponse().getStatus());
        }
        assertEquals(403, status(client.buildPageUrl(11, 0)));
    }

    @Test
    public void refusedUserFallsBackToAnonymousAndLosesUserDataAndDownloads() throws Exception {
        // The callbacks do nothing because the test waits on the stored login state instead.
        PritenixClientImpl.getInstance(app).login(Map.of("username", "anna", "password", "anna-secret"), new PritenixCallback<Map<String, String>>() {
            @Override public void handleSuccess(Map<String, String> object) { }
            @Override public void handleError(PritenixNetworkErrorException error) { }
        });
        // Login completes asynchronously, so isLoggedIn is polled before the first sync starts.
        assertTrue(AndroidHost.waitFor(() -> PritenixPreferences.isLoggedIn(app), 10));
        sync(false);
        // Logged in, the sync also stores document 14 next to the three public ones.
        assertEquals(List.of(11, 12, 13, 14), ids());
        // Document 14 gets a fake download so the test can check that its file goes with the
        // user's data.
        File pdf = download(14);

        // The server now refuses anna's token: the sync goes on anonymously and drops her data and downloads.
        AndroidHost.editServerData("users.json", json -> json.replace("\"anna-secret\",", "\"anna-secret\", \"locked\": true,"));
        sync(false);
        // After the refused token, 14 is gone with its file and the login state is cleared. A
        // sticky ForcedLoggedOutEvent is posted, so a subscriber that registers later still
        // receives it.
        assertEquals(List.of(11, 12, 13), ids());
        assertFalse(pdf.exists());
        assertFalse(PritenixPreferences.isLoggedIn(app));
        assertNotNull(EventBus.getDefault().getStickyEvent(ForcedLoggedOutEvent.class));
    }

    @Test
    public void documentsThatLeftTheServerGoUnlessDownloaded() throws Exception {
        sync(false);
        File pdf = download(13);
        // The regex removes the JSON objects of documents 12 and 13, each from its id to its empty
        // permissions array and the comma after it. (?s) lets .*? cross line breaks, and the lazy
        // match stops at the first such end.
        AndroidHost.editServerData("documents.json", json -> json.replaceAll("(?s)\\{\"id\": 1[23],.*?\"permissions\": \\[\\]\\},", ""));
        sync(false);
        // 12 goes, but 13 stays because its row holds a PDF path.
        assertEquals(List.of(11, 13), ids());
        assertTrue(pdf.exists());
        // The removed document's id is also dropped from the read-issues preference.
        assertFalse(PritenixPreferences.getReadIssues(app).contains("12"));

        // With deleteDownloaded true, the downloaded document that left the server is removed too,
        // together with its file.
        sync(true);
        assertEquals(List.of(11), ids());
        assertFalse(pdf.exists());
    }

    @Test
    public void kioskStartSyncsIntoTheUpgradedDatabaseOfAnInstallFromBeforeVersion3() throws Exception {
        // A version-2 database holding only a two-column documents table reproduces an install
        // made before version 3. The provider has to upgrade it before the sync can store its
        // rows.
        SQLiteDatabase old = app.openOrCreateDatabase("documents.db", 0, null);
        old.execSQL("CREATE TABLE documents (_id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(2);
        old.close();
        // With the sync account already present, starting the kiosk must request exactly one sync,
        // which runRequestedSyncs counts.
        AccountManager.get(app).addAccountExplicitly(PritenixAccountService.createAccount(app.getString(R.string.sync_account_type)), null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_complete", true).commit(); // synced before
        Robolectric.buildActivity(KioskActivity.class).setup();
        assertEquals(1, AndroidHost.runRequestedSyncs(app));
        assertEquals(List.of(11, 12, 13), ids());
    }

    @Test
    public void pagesInfoRowChangesReachPagesInfoObservers() throws Exception {
        sync(false);
        List<Uri> changed = new ArrayList<>();
        // notifyForDescendants is true, so notifications for single rows under the table URI reach
        // this observer as well.
        app.getContentResolver().registerContentObserver(PagesInfosTable.getContentUri(), true, new ContentObserver(null) {
            @Override public void onChange(boolean self, Uri uri) { changed.add(uri); }
        });
        Uri row = Uri.withAppendedPath(PagesInfosTable.getContentUri(), "1");
        ContentValues values = new ContentValues();
        values.put("page_count", 2);
        // The update and the delete of row 1 each affect one row. Each notifies the table URI
        // rather than the row URI, so the observer records the table URI twice.
        assertEquals(1, app.getContentResolver().update(row, values, null, null));
        assertEquals(1, app.getContentResolver().delete(row, null, null));
        assertEquals(List.of(PagesInfosTable.getContentUri(), PagesInfosTable.getContentUri()), changed);
    }

    @Test
    public void syncWithoutTheServerReportsAnErrorSoTheSyncManagerTriesAgain() throws Exception {
        // With the server stopped, every request of the sync fails at the network level.
        host.server.stop();
        SyncResult result = new SyncResult();
        // try-with-resources releases the provider client once the sync returns.
        try (ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(ProviderUris.authority)) {
            // onPerformSync is called directly with a null account and empty extras, so the test
            // can inspect the SyncResult afterwards.
            new SyncAdapter(app, true).onPerformSync(null, new Bundle(), ProviderUris.authority, provider, result);
        }
        // A soft error in SyncResult makes Android's sync manager schedule the sync again later.
        assertTrue(result.hasSoftError());
    }

    @Test
    public void documentFromARowOfNullsClosesItsEmptyPagesQueryAndHasNoDate() {
        MatrixCursor pages = new MatrixCursor(PagesInfosTable.PROJECTION);
        // This provider answers every query with the empty pages cursor and is registered for the
        // authority. The pages lookup in fromCursor therefore gets exactly that cursor, and the
        // test can check that it was closed.
        DocumentsContentProvider provider = new DocumentsContentProvider() {
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return pages; }
        };
        provider.attachInfo(app, null);
        ShadowContentResolver.registerProviderInternal(ProviderUris.authority, provider);
        MatrixCursor row = new MatrixCursor(DocumentsTable.PROJECTION);
        // An array of the projection's length holds only nulls, so every column of the row reads
        // as null.
        row.addRow(new Object[DocumentsTable.PROJECTION.length]);
        row.moveToFirst();
        PublishedDocument document = PublishedDocument.fromCursor(row, app.getContentResolver());
        // With no pages row, the pages info is null and the cursor is closed anyway. A null update
        // time gives a null formatted date instead of an exception.
        assertNull(document.getPagesInfo());
        assertTrue(pages.isClosed());
        assertNull(document.getFormattedUpdatedAt());
    }

    @Test
    public void comparatorsOrderByDocumentIdNotRowId() {
        for (java.util.Comparator<PublishedDocument> comparator : List.of(new LocalDocumentComparator(null), new RemoteDocumentComparator(null))) {
            // Row ids and document ids run in opposite directions: rows 10, 20 and 30 carry
            // document ids 3, 2 and 1. Ordering by document id ascending gives 30, 20, 10, while
            // ordering by row id would give 10, 20, 30.
            List<PublishedDocument> documents = new ArrayList<>(Arrays.asList(document(10, 3), document(30, 1), document(20, 2)));
            Collections.sort(documents, comparator);
            assertEquals(List.of(30, 20, 10), List.of(documents.get(0).getId(), documents.get(1).getId(), documents.get(2).getId()));
        }
    }

    /**
     * Requests a sync with the given flag and asserts that exactly one requested sync ran, so a
     * lost or duplicated request fails the test.
     */
    private void sync(boolean deleteDownloaded) throws Exception {
        SyncHelper.requestSync(app, deleteDownloaded);
        assertEquals(1, AndroidHost.runRequestedSyncs(app));
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        // Only _id is read, sorted by _id, so the result can be compared with List.of element by
        // element.
        try (Cursor c = app.getContentResolver().query(DocumentsTable.getContentUri(), new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    /** Stores a PDF for the document as its download would, and returns the file. */
    private File download(int id) throws Exception {
        File pdf = new File(app.getFilesDir(), "document_" + id + ".pdf");
        // The four bytes are just the PDF header. The update must hit exactly one row, so an id
        // the provider doesn't hold fails the test.
        Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        ContentValues values = new ContentValues();
        values.put("pdf_document_path", pdf.getAbsolutePath());
        assertEquals(1, app.getContentResolver().update(Uri.withAppendedPath(DocumentsTable.getContentUri(), String.valueOf(id)), values, null, null));
        return pdf;
    }

    /**
     * Only the row id and the document id are set, the two values the comparator test varies.
     */
    private static PublishedDocument document(int id, int documentId) {
        PublishedDocument document = new PublishedDocument();
        document.setId(id);
        document.setDocumentId(documentId);
        return document;
    }

    /**
     * Returns the status of a plain GET. getResponseCode reports 403 without throwing, and the
     * finally block disconnects in either case.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
