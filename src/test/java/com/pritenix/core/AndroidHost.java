/*
 * Plays the Android system's part for Robolectric tests of the app. Before each test's application
 * it stops the previous app's job manager and clears static singletons, the event bus, image
 * queues and sync observers, so each test starts like a new process. Tests then create the
 * manifest's content providers, start the stub server on a temporary copy of its data
 * (AppWithServer does both as a JUnit rule), and drive syncs with runRequestedSyncs. waitFor then
 * advances the main looper until background work has posted its results.
 */
package com.pritenix.core;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Process;

import com.pritenix.core.helper.CoverImageQueue;
import com.pritenix.core.helper.FeatureImageQueue;
import com.pritenix.core.network.PritenixClientImpl;
import com.pritenix.core.provider.ProviderUris;
import com.pritenix.core.ui.menu.MenuItemManager;
import com.pritenix.core.service.DocumentsSyncService;
import com.pritenix.core.service.PritenixAccountService;
import com.pritenix.stubserver.StubServer;

import de.greenrobot.event.EventBus;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** The part of Android that hosts the app under Robolectric: a fresh process, providers made at start, the sync manager, and the document server stand-in. */
public final class AndroidHost implements TestEnvironmentLifecyclePlugin {
    /** The data folder of the server last started by {@link #startServer}. */
    public static Path serverData;

    /** Android starts the app in a new process: Robolectric calls this before it creates each test's application. */
    @Override
    public void onSetupApplicationState() {
        // The previous test's application, if any; its job manager has to stop before the new test
        // begins.
        PritenixCoreApplication last = PritenixCoreApplication.getInstance();
        if (last != null && last.getJobManager() != null) { // the last process ends with its job threads
            last.getJobManager().stop();
            last.getJobManager().clear();
        }
        try {
            // Clearing these static fields makes the next test build fresh instances instead of
            // reusing the previous test's.
            for (Class<?> type : new Class<?>[]{PritenixClientImpl.class, IssueReadTracker.class, PritenixConfig.class, MenuItemManager.class}) forget(type, "instance");
            forget(DocumentsSyncService.class, "syncAdapter");
            // A new default bus leaves behind subscribers that the previous test's components
            // registered.
            forget(EventBus.class, "defaultInstance");
            // The queue objects themselves are kept, so their queued sets are emptied to stop
            // entries carrying into the next test.
            for (Object queue : new Object[]{CoverImageQueue.getInstance(), FeatureImageQueue.getInstance()}) {
                Field queued = CoverImageQueue.class.getDeclaredField("queued");
                queued.setAccessible(true);
                ((Set<?>) queued.get(queue)).clear();
            }
        } catch (Exception e) {
            // A failing reflective step, such as a renamed field, stops setup at once.
            throw new IllegalStateException(e);
        }
        // Listeners registered by the previous test's components must not hear the next test's
        // syncs.
        SyncStatusShadow.clearObservers();
    }

    /** Android creates the manifest's content providers before the app's components run. */
    public static void createProviders(Context context) throws Exception {
        // GET_PROVIDERS lists the manifest's providers; acquiring a client for each authority
        // makes the resolver create that provider, and the client is closed right away.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            context.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /**
     * The field must be static, since the value is set with a null target.
     */
    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the server stand-in on a free loopback port, on a copy of its data, and points the app at it. */
    public static StubServer startServer(Context context) throws Exception {
        // A fresh copy for each server, so tests that edit data never change stubs/server/data;
        // that source path is relative to the working directory.
        Path data = Files.createTempDirectory("server-data");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so each folder exists before its
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target); else Files.copy(file, target);
            }
        }
        serverData = data;
        // Port 0 is passed and the actual port is read back from port().
        StubServer server = StubServer.start(0, data);
        PritenixConfig.setWebservicebaseUrl(context, "http://127.0.0.1:" + server.port());
        return server;
    }

    /** A test's app against the server stand-in: providers made and the server started before the test, the server stopped after it. */
    public static final class AppWithServer extends ExternalResource {
        public StubServer server;

        @Override
        protected void before() throws Throwable {
            Context app = RuntimeEnvironment.getApplication();
            createProviders(app);
            server = startServer(app);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Edits a data file of the server last started (the server reads its data on each request). */
    public static void editServerData(String name, UnaryOperator<String> edit) throws IOException {
        // Reads the whole file as UTF-8, applies the edit and writes the result over the old
        // contents.
        Path file = serverData.resolve(name);
        Files.write(file, edit.apply(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Plays Android's sync manager: for each pending sync request, binds DocumentsSyncService and runs its adapter, telling the
     * sync status listeners when it starts and ends. A request stays pending (and the sync active) until its run has ended.
     */
    public static int runRequestedSyncs(Context context) throws Exception {
        Account account = PritenixAccountService.createAccount(context.getString(R.string.sync_account_type));
        // Robolectric's record of sync requests for this account and authority, created if
        // missing.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ProviderUris.authority, true);
        int run = 0;
        // The count is checked again each turn, so a sync that requests another during its run is
        // followed by that run too.
        while (status.syncRequests > 0) {
            // Listeners hear that a sync is active before it starts.
            SyncStatusShadow.notifyObservers(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            DocumentsSyncService service = Robolectric.buildService(DocumentsSyncService.class).create().get();
            // The binder the service returns for the sync adapter action is wrapped as the
            // adapter's interface.
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
            // onFinished may arrive on the adapter's own thread, so the loop waits on a latch.
            final CountDownLatch finished = new CountDownLatch(1);
            final SyncResult[] result = new SyncResult[1];
            ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes calls from the system only
            adapter.startSync(new ISyncContext.Stub() {
                @Override public void sendHeartbeat() { }
                @Override public void onFinished(SyncResult syncResult) { result[0] = syncResult; finished.countDown(); }
            }, ProviderUris.authority, account, status.syncExtras);
            // Calls after startSync run under the test's own uid again.
            ShadowBinder.setCallingUid(Process.myUid());
            if (!finished.await(60, TimeUnit.SECONDS)) throw new AssertionError("sync did not finish");
            // Retried without lowering the request count, after a short pause.
            if (result[0].syncAlreadyInProgress) { // the last sync's thread is still ending: the sync manager tries again
                Thread.sleep(5);
                continue;
            }
            // A request counts as done only after its run ended.
            status.syncRequests = Math.max(0, status.syncRequests - 1);
            run++;
            // Sent after the count dropped, so a listener checking the status now sees this
            // request done.
            SyncStatusShadow.notifyObservers(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            // Runs the main-thread callbacks the sync posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Completed runs only; retries are not counted.
        return run;
    }

    /** Lets time pass on the main looper (background jobs post to it, with delays) until the condition holds, for at most the given seconds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // A real-time deadline; the looper's own clock runs separately.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Advances the main looper's clock by 20 ms, running delayed posts that are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked before the deadline, so the condition is tested at least once even for 0
            // seconds.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // A real pause lets background threads progress between looper steps.
            Thread.sleep(20);
        }
    }
}
