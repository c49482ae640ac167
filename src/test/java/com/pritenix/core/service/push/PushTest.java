/*
 * Checks push handling under Robolectric: device registration with the stub server when the kiosk
 * starts, and one notification that collects the titles of successive new-issue messages. It also
 * checks that those titles are cleared on dismiss and on kiosk start, the case without Play
 * services, and message types that must show nothing. deliver follows Android's delivery path: an
 * ordered broadcast reaches the manifest's receiver, then the service it starts runs until it
 * stops itself. Pending titles are stored in the default shared preferences, where the tests read
 * them back through PritenixPreferences or from the file itself.
 */
package com.pritenix.core.service.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pritenix.core.AndroidHost;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.ui.KioskActivity;
import com.pritenix.stubserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();
    private ActivityController<KioskActivity> kiosk;

    /**
     * The missing-services switch is global, so it is reset after every test to keep it from
     * leaking into the others.
     */
    @After
    public void tearDown() {
        GooglePlayServicesUtil.setMissingForTest(false);
    }

    @Test
    public void startRegistersDeviceWithServerAndSendsAgainWhenPermissionsChange() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5c0ffee01"); // as Android gives one
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false); // the app has no phone-state permission
        // A stored user token and permission list make the start look like a logged-in session, so
        // the registration has to carry the members permission.
        PritenixPreferences.setUserToken(app, "stored-session");
        PritenixPreferences.setPermissions(app, Collections.singletonList("members"));
        startKiosk();
        // awaitDevice polls until the first device at the server has exactly these permissions.
        StubServer.Device device = awaitDevice(Collections.singletonList("members"));
        // With the phone-state permission denied, the device id sent is the ANDROID_ID set above.
        // The push token starts with the package name and equals the locally stored registration
        // id.
        assertEquals("5e1f00d5c0ffee01", device.id());
        assertTrue(device.pushToken().startsWith(app.getPackageName() + ":"));
        assertEquals(PritenixPreferences.getGcmRegistrationId(app), device.pushToken());
        assertEquals(Locale.getDefault().getLanguage(), device.lang());
        assertEquals("android", device.deviceType());

        kiosk.get().openLoginActivityOrLogout(); // logged in: logs out, the permissions go
        // Idling the main looper runs the logout work posted to it before the test waits on the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        // The same token is sent again with no permissions, and the server still holds one device,
        // so the re-registration updates the existing entry.
        assertEquals(device.pushToken(), awaitDevice(Collections.<String>emptyList()).pushToken());
        assertEquals(1, host.server.devices().size());
    }

    @Test
    public void newIssueMessagesShowOneNotificationListingTheirTitles() throws Exception {
        deliver(newIssue("City News"));
        deliver(newIssue("Coast Guide"));
        // getNotification(-1) reads the notification posted under id -1. Both messages post under
        // it, so the count stays at one.
        Notification shown = shadowOf(notifications).getNotification(-1);
        assertEquals(1, shadowOf(notifications).size());
        // The title counts the stored titles: two messages give the plural form.
        assertEquals("2 new issues", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(new HashSet<>(Arrays.asList("City News", "Coast Guide")), lines(shown));
        // The preferences file is read raw from disk to show that the titles were written there,
        // not only kept in memory.
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue("the titles outlive the process", stored.contains("City News") && stored.contains("Coast Guide"));

        // Tapping the notification must start an activity that resolves to KioskActivity.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void dismissingTheNotificationClearsItsTitles() throws Exception {
        deliver(newIssue("City News"));
        // Firing the delete intent, as the system does on dismiss, must clear the stored titles.
        // Idling lets that work finish.
        shadowOf(notifications).getNotification(-1).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PritenixPreferences.getNewIssueTitleList(app).isEmpty());

        // A later message then starts a new list, giving the singular title and only the new name.
        deliver(newIssue("Coast Guide"));
        Notification shown = shadowOf(notifications).getNotification(-1);
        assertEquals("1 new issue", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(Collections.singleton("Coast Guide"), lines(shown));
    }

    @Test
    public void kioskStartClearsNotificationAndTitles() throws Exception {
        deliver(newIssue("City News"));
        assertEquals(1, shadowOf(notifications).size());
        // Starting the kiosk removes the notification and empties its stored titles.
        startKiosk();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(PritenixPreferences.getNewIssueTitleList(app).isEmpty());
    }

    @Test
    public void noRegistrationWhenServicesAreMissing() throws Exception {
        GooglePlayServicesUtil.setMissingForTest(true);
        startKiosk();
        // a registration task would run on AsyncTask's serial executor before this one
        final CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        // Neither a stored registration id nor a device at the server may appear.
        assertEquals("", PritenixPreferences.getGcmRegistrationId(app));
        assertTrue(host.server.devices().isEmpty());
    }

    @Test
    public void sendErrorsDeletedAndOtherMessageTypesShowNothing() throws Exception {
        for (String type : new String[] {"send_error", "deleted_messages", "other"}) {
            // Each type is set on an otherwise valid new-issue message, so only message_type
            // decides that nothing is shown and no title is kept.
            deliver(newIssue("City News").putExtra("message_type", type));
        }
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(PritenixPreferences.getNewIssueTitleList(app).isEmpty());
    }

    /**
     * Builds and sets up the kiosk, then drains the main looper so work posted during its start
     * has run.
     */
    private void startKiosk() {
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StubServer.Device awaitDevice(List<String> permissions) throws Exception {
        // Fails with the server's device list in the message when no match appears in time. Only
        // the first device is checked.
        assertTrue("no device with " + permissions + " at the server: " + host.server.devices(),
                AndroidHost.waitFor(() -> !host.server.devices().isEmpty() && host.server.devices().get(0).permissions().equals(permissions), 10));
        return host.server.devices().get(0);
    }

    /** A message as the push service hands it to the app. */
    private Intent newIssue(String documentName) {
        // The RECEIVE action, the package and the category aim the message at the app's own
        // receiver. notification_type and document_name make it a new-issue message.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("from", "100000000001").putExtra("notification_type", "document-publish").putExtra("document_name", documentName);
    }

    /** Plays Android: the ordered broadcast reaches the manifest's receiver, then the service it starts runs its intent. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent message) throws Exception {
        // Only receivers that hold the C2D_MESSAGE permission may receive this broadcast.
        app.sendOrderedBroadcast(message, app.getPackageName() + ".permission.C2D_MESSAGE");
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must hand the message to a service. That service's class is loaded by name,
        // so the test runs whichever service the receiver chose.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver started no service", start);
        ServiceController<? extends Service> service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start).create().startCommand(0, 1);
        // The service counts as finished only once it stops itself; destroy then ends its
        // lifecycle.
        assertTrue("the service did not finish", AndroidHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 10));
        service.destroy();
    }

    private static HashSet<String> lines(Notification notification) {
        // The inbox-style text lines are gathered into a set, so their order does not matter.
        HashSet<String> lines = new HashSet<>();
        for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) lines.add(line.toString());
        return lines;
    }
}
