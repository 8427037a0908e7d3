package net.pelrevex.display4.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.model.WorkGenerationalId;

import app.device.DeviceConfig;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.MyGcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

/**
 * The UPDATE_APP command of the socket: the APK, made and signed here with aapt and jarsigner, is
 * served over https by the backend stand-in; the update worker runs when the system's job
 * scheduler would start it, and the test answers as the system installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class,
        shadows = InstallerHostShadows.HeldSession.class)
public class AppUpdateCommandTest {
    private static final char[] PASS = "update-test".toCharArray();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private SSLSocketFactory defaultFactory;
    private File signingKeys;
    private TheApp app;
    private WorkManagerImpl workManager;

    @Before
    public void setUp() throws Exception {
        app = TheApp.getInstance();
        // WorkManager is started once per test run (androidx.startup keeps it), bound to the first
        // test's app: bind it to this one so that the update works in this app's files.
        workManager = WorkManagerImpl.getInstance(app);
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        File tlsKeys = keyPair("tls.p12", "-ext", "san=ip:127.0.0.1");
        signingKeys = keyPair("apk.p12");

        // The backend stand-in over https, trusted by this "device" as its own certificate.
        KeyStore tls = load(tlsKeys);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, PASS);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", tls.getCertificate("key"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        File data = tmp.newFile("backend-data.json");
        Files.copy(new File("stubs/backend/backend-data.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        backend = BackendServer.start(0, data, server);
        backend.getFilesDir().mkdirs();

        // The installed app is signed with the key the update is signed with, and the user has
        // allowed it to install apps.
        X509Certificate cert = (X509Certificate) load(signingKeys).getCertificate("key");
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.setLongVersionCode(1);
        installed.signingInfo = InstallerHostShadows.signingInfo(new Signature(cert.getEncoded()));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        InstallerHostShadows.HeldSession.committed = null;
    }

    @After
    public void tearDown() {
        backend.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        WorkManagerImpl.setDelegate(workManager);
    }

    @Test
    public void updateCommandInstallsTheServedApkThroughAnInstallerSession() throws Exception {
        byte[] apk = serve("update.apk", 2);
        List<Intent> results = listenForResults();

        assertTrue(MyGcmListenerService.executeCommand(app, "update_app", command("update.apk", sha256(apk), 2), "websocket"));
        WorkInfo work = runUpdateWork();

        assertEquals(work.getOutputData().toString(), WorkInfo.State.SUCCEEDED, work.getState());
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        assertNotNull(InstallerHostShadows.HeldSession.committed);
        File staged = new File(app.getCacheDir(), "app_update/update.apk");
        assertTrue(staged.isFile());

        // The system installer reports the install done.
        InstallerHostShadows.HeldSession.committed.sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra("success", false));
        assertFalse(staged.exists());
    }

    @Test
    public void pushedUpdateDownloadsFromTheRemoteConfigAddress() throws Exception {
        serve("update.apk", 2);
        // What a Remote Config server would send as app_update_url.
        System.setProperty("display4.config.app_update_url", backend.getBaseUrl() + "files/update.apk");
        try {
            app.getRemoteConfig().fetchAndActivate();
        } finally {
            System.clearProperty("display4.config.app_update_url");
        }

        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(
                new RemoteMessage.Builder("display@fcm.googleapis.com").addData("command", "update_app").build());
        WorkInfo work = runUpdateWork();

        assertEquals(work.getOutputData().toString(), WorkInfo.State.SUCCEEDED, work.getState());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertNotNull(InstallerHostShadows.HeldSession.committed);
    }

    @Test
    public void updateWhoseFileFailsItsChecksumIsRefusedAndRemoved() throws Exception {
        serve("update.apk", 2);

        MyGcmListenerService.executeCommand(app, "update_app", command("update.apk", sha256(new byte[] {1}), 2), "websocket");
        WorkInfo work = runUpdateWork();

        assertEquals(WorkInfo.State.FAILED, work.getState());
        assertEquals(app.getString(R.string.update_checksum_mismatch), work.getOutputData().getString("error"));
        assertFalse(new File(app.getCacheDir(), "app_update/update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void updateSignedWithAnotherKeyIsRefused() throws Exception {
        byte[] apk = serve("update.apk", 2, keyPair("other.p12"));

        MyGcmListenerService.executeCommand(app, "update_app", command("update.apk", sha256(apk), 2), "websocket");
        WorkInfo work = runUpdateWork();

        assertEquals(WorkInfo.State.FAILED, work.getState());
        assertEquals(app.getString(R.string.update_signature_mismatch_message), work.getOutputData().getString("error"));
        assertFalse(new File(app.getCacheDir(), "app_update/update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void updateWithoutTheInstallGrantIsSavedAndTheUserAsked() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Map<String, String> params = command("update.apk", sha256(new byte[] {1}), 2);

        MyGcmListenerService.executeCommand(app, "update_app", params, "websocket");

        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckAppUpdate").get()) {
            assertTrue(work.getState().isFinished());
        }
        assertEquals(params.get("revision_url"),
                app.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE).getString("url", null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.update_permission_title),
                shadowOf(nm).getNotification(7002).extras.getString(Notification.EXTRA_TITLE));

        // Granted in the settings screen, then back to the main screen: the saved command runs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        DeviceConfig.setTermsAsked(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0L, app.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE).getLong("savedAt", 0L));
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckAppUpdate").get().get(0).getState().isFinished());
    }

    private Map<String, String> command(String file, String sha256, long versionCode) {
        Map<String, String> params = new HashMap<>();
        params.put("revision_url", backend.getBaseUrl() + "files/" + file);
        params.put("sha256", sha256);
        params.put("version_code", String.valueOf(versionCode));
        return params;
    }

    /** Starts the enqueued update as the job scheduler does once its network constraint is met. */
    private WorkInfo runUpdateWork() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("CheckAppUpdate").get();
        assertEquals(1, infos.size());
        WorkManagerImpl impl = WorkManagerImpl.getInstance(app);
        new WorkLauncherImpl(impl.getProcessor(), impl.getWorkTaskExecutor())
                .startWork(new StartStopToken(new WorkGenerationalId(infos.get(0).getId().toString(), 0)));
        WorkInfo info = infos.get(0);
        for (int i = 0; i < 300 && !info.getState().isFinished(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            info = wm.getWorkInfoById(infos.get(0).getId()).get();
        }
        return info;
    }

    private List<Intent> listenForResults() {
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("net.pelrevex.display4.APP_UPDATE_INSTALL_RESULT"));
        return results;
    }

    /**
     * A manifest-only APK of this app's package, packaged by aapt, v1-signed, put in files/; the
     * package manager reads it where the update is staged (see InstallerHostShadows).
     */
    private byte[] serve(String name, long versionCode) throws Exception {
        return serve(name, versionCode, signingKeys);
    }

    private byte[] serve(String name, long versionCode, File keys) throws Exception {
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + app.getPackageName() + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        File apk = new File(backend.getFilesDir(), name);
        run("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        run(jdkTool("jarsigner"), "-keystore", keys.getPath(), "-storepass", new String(PASS),
                "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", apk.getPath(), "key");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(app.getCacheDir(), "app_update/update.apk").getAbsolutePath(), InstallerHostShadows.archiveInfo(apk));
        return Files.readAllBytes(apk.toPath());
    }

    private File keyPair(String name, String... extra) throws Exception {
        File file = new File(tmp.getRoot(), name);
        List<String> cmd = new ArrayList<>(List.of(jdkTool("keytool"), "-genkeypair", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", new String(PASS), "-alias", "key", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1"));
        cmd.addAll(List.of(extra));
        run(cmd.toArray(new String[0]));
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    private static String jdkTool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.waitFor());
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
