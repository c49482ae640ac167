/*
 * Robolectric tests of login and logout through the kiosk's navigation drawer, against the
 * StubServer that AndroidHost.AppWithServer runs for each test. A login stores the username and
 * the permissions, registers the permissions with the server's device list, and on the next sync
 * shows member-only documents; logout and a server-side lock undo this. The tests also cover the
 * form's own checks, error messages chosen by the server's answer, and a login that completes
 * after its activity is gone. DocumentQueries' include and exclude permission filters are checked
 * on rows inserted straight into the provider. kioskNames, drawerRow and clickDrawerRow are
 * package-visible and shared with LanguageTest.
 */
package com.pritenix.core.ui;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.PritenixConfig;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.SyncHelper;
import com.pritenix.core.data.model.DocumentQueries;
import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.events.LoginSuccessfulEvent;
import com.pritenix.core.provider.ProviderUris;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Kiosk names with no user logged in and the default locale, also asserted after logout and
     * after a forced logout.
     */
    static final String ANONYMOUS = "[City News 1/2025, Travel Guide: Coast]";
    /**
     * A fresh application with a running server for each test; host.server is used to inspect
     * registered devices and to stop answering.
     */
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();
    private final Application app = RuntimeEnvironment.getApplication();

    static List<String> kioskNames(KioskActivity kiosk) {
        ListAdapter adapter = ((GridView) kiosk.findViewById(R.id.gridview)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Non-document grid cells are skipped, so only document names are kept, in grid order.
            if (adapter.getItem(i) instanceof PublishedDocument) names.add(((PublishedDocument) adapter.getItem(i)).getName());
        }
        return names;
    }

    static String drawerRow(KioskActivity kiosk, int position) {
        ListView list = (ListView) kiosk.findViewById(R.id.navigationList);
        // The row is rendered with no convertView, giving the label the adapter currently builds
        // rather than a view that may be stale.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.menuItemTextView)).getText().toString();
    }

    static Intent clickDrawerRow(KioskActivity kiosk, int position) {
        shadowOf((ListView) kiosk.findViewById(R.id.navigationList)).performItemClick(position);
        // Robolectric's next started activity is consumed here and is null when the click started
        // none, as a logout does.
        return shadowOf(kiosk).getNextStartedActivity();
    }

    /**
     * Row 0 of the drawer is the login entry only while logged out, and the assertion checks that
     * it starts LoginActivity.
     */
    private static LoginFragment openLoginFromDrawer(KioskActivity kiosk) {
        Intent intent = clickDrawerRow(kiosk, 0);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // LoginActivity is expected to host the form directly in android.R.id.content.
        return (LoginFragment) login.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void submit(LoginFragment form, String user, String password) {
        ((EditText) form.getView().findViewWithTag("username")).setText(user);
        ((EditText) form.getView().findViewWithTag("password")).setText(password);
        form.getView().findViewById(R.id.login_button).performClick();
    }

    private void logIn(ActivityController<KioskActivity> kiosk, String user, String password) throws Exception {
        final LoginFragment form = openLoginFromDrawer(kiosk.get());
        // The kiosk is paused and stopped as it would be behind the login screen, so
        // restart().resume() afterwards runs its return-to-front path.
        kiosk.pause().stop();
        submit(form, user, password);
        // The login activity finishes only after a successful answer, so this polls for that with
        // a limit of 10 passed to waitFor.
        assertTrue(AndroidHost.waitFor(() -> form.getActivity().isFinishing(), 10));
        kiosk.restart().resume();
    }

    @Test
    public void logsInAndOutThroughTheDrawer() throws Exception {
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity kiosk = controller.get();
        // Sync requests made while the kiosk was set up are executed here so that the grid holds
        // the server's documents.
        AndroidHost.runRequestedSyncs(app);
        assertEquals(ANONYMOUS, kioskNames(kiosk).toString());
        assertEquals("Log in", drawerRow(kiosk, 0));

        logIn(controller, "anna", "anna-secret");
        assertEquals("anna", PritenixConfig.getLoginValue(app, "username"));
        // The permissions list comes from the server after login, and a single "members" entry is
        // expected.
        assertEquals("[members]", PritenixPreferences.getPermissions(app).toString());
        assertEquals(app.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        // the permissions fetched after login go to the server with the device
        assertTrue(AndroidHost.waitFor(() -> host.server.devices().size() == 1 && host.server.devices().get(0).permissions().equals(List.of("members")), 10));
        // Only a new sync brings in the member-only document, raising the kiosk from two names to
        // three.
        AndroidHost.runRequestedSyncs(app);
        assertEquals("[City News 1/2025, Travel Guide: Coast, Members' Report 2024]", kioskNames(kiosk).toString());
        // After login the drawer label is the logout text and the username joined by three spaces.
        assertEquals("Log out   anna", drawerRow(kiosk, 0));

        // Logout starts no activity and clears the stored state before the click returns, as the
        // asserts that follow show.
        clickDrawerRow(kiosk, 0);
        assertFalse(PritenixPreferences.isLoggedIn(app));
        assertTrue(PritenixPreferences.getPermissions(app).isEmpty());
        assertEquals(app.getString(R.string.logout_successful), ShadowToast.getTextOfLatestToast());
        // A sync after logout drops the member-only document again.
        AndroidHost.runRequestedSyncs(app);
        assertEquals(ANONYMOUS, kioskNames(kiosk).toString());
        assertEquals("Log in", drawerRow(kiosk, 0));
    }

    @Test
    public void loginErrorsByStatusCodeAndTheFormsOwnChecks() throws Exception {
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        LoginFragment form = openLoginFromDrawer(kiosk);
        View button = form.getView().findViewById(R.id.login_button);
        EditText password = (EditText) form.getView().findViewWithTag("password");

        submit(form, "anna", "");
        // An empty field is rejected by the form itself with no request sent, so the button is
        // never disabled.
        assertEquals(app.getString(R.string.error_not_all_field_are_filled), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());

        // Each case holds user, password and the name of the expected message string: a wrong
        // password, a user the server refuses, and a valid login with the server stopped.
        String[][] cases = {{"anna", "wrong", "login_error_unauthorized"}, {"carl", "carl-secret", "login_error_forbidden"}, {"anna", "anna-secret", "error_unknown"}};
        for (String[] c : cases) {
            // The server is stopped only for the last case, so the case order matters and nothing
            // restarts it.
            if (c[2].equals("error_unknown")) host.server.stop(); // no answer at all
            // The expected message is looked up by resource name through getIdentifier.
            final String message = app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName()));
            submit(form, c[0], c[1]);
            // The button stays disabled while a request is pending and is enabled again once the
            // error toast appears.
            assertFalse(button.isEnabled());
            assertTrue(AndroidHost.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10));
            assertTrue(button.isEnabled());
            // Every failed attempt clears the password field but leaves the user logged out.
            assertEquals("", password.getText().toString());
            assertFalse(PritenixPreferences.isLoggedIn(app));
        }

        form.getView().findViewById(R.id.text_view_forgotten_password).performClick();
        Intent browser = shadowOf(form.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The forgotten-password link opens an ACTION_VIEW intent whose data is the string
        // resource forgottenPasswordUri.
        assertEquals(app.getString(R.string.forgottenPasswordUri), browser.getDataString());
    }

    @Test
    public void serverRefusingTheUserForcesTheLogout() throws Exception {
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity kiosk = controller.get();
        logIn(controller, "anna", "anna-secret");
        AndroidHost.runRequestedSyncs(app);
        // Three documents mean the login took effect: the two public ones plus the member-only
        // one.
        assertEquals(3, kioskNames(kiosk).size());

        // The user's record is edited by plain text replacement to add a locked flag; if the
        // searched text is absent, nothing changes and the toast assertion fails.
        AndroidHost.editServerData("users.json", json -> json.replace("\"anna@example.com\",", "\"anna@example.com\", \"locked\": true,"));
        SyncHelper.requestSync(app, false);
        // The refusal reaches the client during this sync, which logs out and refreshes the kiosk
        // without a new login.
        AndroidHost.runRequestedSyncs(app);

        assertEquals(app.getString(R.string.logout_forced_by_server), ShadowToast.getTextOfLatestToast());
        assertFalse(PritenixPreferences.isLoggedIn(app));
        assertEquals(ANONYMOUS, kioskNames(kiosk).toString());
        assertEquals("Log in", drawerRow(kiosk, 0));
    }

    @Test
    public void loginLandsAfterTheUserLeftTheForm() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        submit((LoginFragment) login.get().getFragmentManager().findFragmentById(android.R.id.content), "anna", "anna-secret");
        // The activity is destroyed while the request is still pending, so the result can only
        // arrive through state outside the activity.
        login.pause().stop().destroy(); // back, before the server answered
        // The success event is posted as sticky, so it can be found on the default EventBus after
        // the form is gone.
        assertTrue(AndroidHost.waitFor(() -> EventBus.getDefault().getStickyEvent(LoginSuccessfulEvent.class) != null, 10));
        assertTrue(PritenixPreferences.isLoggedIn(app));
        assertEquals("[members]", PritenixPreferences.getPermissions(app).toString());
    }

    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        return names;
    }

    @Test
    public void permissionQueriesIncludeAndExclude() {
        ContentResolver resolver = app.getContentResolver();
        Uri documents = ProviderUris.DocumentsTable.getContentUri();
        // The columns are name, permissions, show_in_kiosk, featured and paid, and permissions are
        // stored between commas. Priority follows insertion order, and every expected list keeps
        // that order.
        Object[][] rows = {{"open", null, 1, 1, 0}, {"members", ",members,", 1, 0, 1}, {"staff", ",staff,", 1, 0, 1},
                {"superstaff", ",superstaff,", 1, 1, 0}, {"hidden", null, 0, 0, 0}, {"both", ",members,staff,", 1, 0, 0}};
        for (int i = 0; i < rows.length; i++) {
            ContentValues values = new ContentValues();
            values.put("name", (String) rows[i][0]);
            values.put("permissions", (String) rows[i][1]);
            values.put("show_in_kiosk", (Integer) rows[i][2]);
            values.put("featured", (Integer) rows[i][3]);
            values.put("paid", (Integer) rows[i][4]);
            values.put("priority", i);
            resolver.insert(documents, values);
        }

        // With no include and no exclude, only the row with show_in_kiosk 0 is left out.
        assertEquals("[open, members, staff, superstaff, both]", names(DocumentQueries.queryKioskDocuments(resolver, "", "")).toString());
        // Including members keeps rows with no permission and every row that lists members, while
        // staff and superstaff drop out.
        assertEquals("[open, members, both]", names(DocumentQueries.queryKioskDocuments(resolver, "members", null)).toString());
        assertEquals("[open, staff, both]", names(DocumentQueries.queryKioskDocuments(resolver, "staff", null)).toString());
        // Excluding staff hides staff and both but keeps superstaff, so the match is on the whole
        // comma-delimited token, not a substring.
        assertEquals("[open, members, superstaff]", names(DocumentQueries.queryKioskDocuments(resolver, "", "staff")).toString());
        // the included permission wins over the excluded one
        assertEquals("[open, members, superstaff, both]", names(DocumentQueries.queryKioskDocuments(resolver, "members", "staff")).toString());
        // Of the two paid rows, members and staff, the one carrying the given permission drops
        // out.
        assertEquals("[staff]", names(DocumentQueries.queryPaidDocuments(resolver, "members")).toString());
        PritenixPreferences.setExcludeDocumentsWithPermission(app, "superstaff");
        // With no login stored there are no permissions, and superstaff is excluded by preference,
        // so only the unrestricted visible row remains.
        assertEquals("[open]", names(DocumentQueries.queryPermittedDocuments(app)).toString());
    }
}
