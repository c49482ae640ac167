package com.pritenix.core;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.pritenix.core.provider.ProviderUris;
import com.pritenix.core.service.DocumentsSyncService;
import com.pritenix.core.service.PritenixAccountService;
import com.pritenix.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** The part of Android that hosts the app under Robolectric: providers made at start, the sync manager, and the document server stand-in. */
public final class AndroidHost {
    private static int syncsRun;

    /** Android creates the manifest's content providers before the app's components run. */
    public static void createProviders(Context context) throws Exception {
        syncsRun = 0;
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            context.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** Starts the server stand-in on a free loopback port, on a copy of its data, and points the app at it. */
    public static StubServer startServer(Context context) throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target); else Files.copy(file, target);
            }
        }
        StubServer server = StubServer.start(0, data);
        PritenixConfig.setWebservicebaseUrl(context, "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Plays Android's sync manager: for each sync requested since the last call, binds DocumentsSyncService and runs its adapter. */
    public static int runRequestedSyncs(Context context) throws Exception {
        Account account = PritenixAccountService.createAccount(context.getString(R.string.sync_account_type));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ProviderUris.authority, true);
        int run = 0;
        for (; syncsRun < status.syncRequests; syncsRun++, run++) {
            DocumentsSyncService service = Robolectric.buildService(DocumentsSyncService.class).create().get();
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
            final CountDownLatch finished = new CountDownLatch(1);
            adapter.startSync(new ISyncContext.Stub() {
                @Override public void sendHeartbeat() { }
                @Override public void onFinished(SyncResult result) { finished.countDown(); }
            }, ProviderUris.authority, account, status.syncExtras);
            if (!finished.await(60, TimeUnit.SECONDS)) throw new AssertionError("sync did not finish");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return run;
    }
}
