/*
 * Runs the in-app update end to end against StubServer: a release description, the APK download,
 * the hash check, the install session and the notification that follows. The first attempt gets a
 * release whose SHA-256 can't match the APK and must end in the failure callback to the page. The
 * second gets the true hash and must commit an install session. The Installer shadow then holds
 * the session's receiver, so the test can report the installer's result itself. The test waits on
 * Host.await at each step because the update runs outside the test's own calls.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.Installer.class)
public class UpdateTest {
    /** Android's installer: a committed session waits for the installation's outcome. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * Volatile, so the receiver stored by commit is visible to the test while it polls in
         * Host.await; nothing here resets it.
         */
        static volatile IntentSender committed;
        /**
         * Only stores the receiver and reports nothing, so no outcome reaches the app until the
         * test sends one.
         */
        @Implementation @Override protected void commit(IntentSender receiver) { committed = receiver; }
    }

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * StubServer serves this file at /api/releases; the path points at the APK copied into the
     * download folder.
     */
    static void release(Path folder, String sha256, long bytes) throws Exception {
        Files.writeString(folder.resolve("api/releases"), "{\"android\":{\"version\":\"0.3.39\",\"path\":\"/download/Talrilin-0.3.39.apk\",\"sha256\":\""
                + sha256 + "\",\"bytes\":" + bytes + "}}", StandardCharsets.UTF_8);
    }

    /**
     * Android knows the installed app's signer, the release key, and reads an APK's manifest and
     * signer; Robolectric reads the manifest alone, so the signer that apksigner used is added.
     */
    void signedByTheReleaseKey(byte[] apk) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream input = new FileInputStream("stubs/signer.p12")) { keys.load(input, "talrilin".toCharArray()); }
        SigningInfo signer = new SigningInfo();
        // The certificate under the alias release becomes the only signature, and both packages
        // get it, so the installed app and the update have the same signer.
        shadowOf(signer).setSignatures(new Signature[]{new Signature(keys.getCertificate("release").getEncoded())});
        PackageManager manager = app.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(app.getPackageName(), 0);
        installed.signingInfo = signer;
        shadowOf(manager).installPackage(installed);
        // Without this permission the app can't start a package install.
        shadowOf(manager).setCanRequestPackageInstalls(true);
        Path copy = Files.write(Files.createTempFile("update", ".apk"), apk);
        // Robolectric parses the manifest from a temporary copy; the signer is then added by hand.
        PackageInfo archive = manager.getPackageArchiveInfo(copy.toString(), 0);
        archive.signingInfo = signer;
        // The archive info is registered under files/updates/Talrilin-0.3.39.apk, so it is only
        // returned for an APK saved at exactly that path.
        shadowOf(manager).setPackageArchiveInfo(new File(app.getFilesDir(), "updates/Talrilin-0.3.39.apk").getPath(), archive);
    }

    @Test public void verifiedUpdateIsInstalledAndRelaunchedAndAForgedOneRefused() throws Exception {
        Path folder = Files.createTempDirectory("stub");
        Files.createDirectories(folder.resolve("api"));
        Files.createDirectories(folder.resolve("download"));
        // The APK must already have been built into target/update before this test runs.
        byte[] apk = Files.readAllBytes(Path.of("target/update/Talrilin-0.3.39.apk"));
        Files.write(folder.resolve("download/Talrilin-0.3.39.apk"), apk);
        StubServer server = Host.server(folder);
        try {
            signedByTheReleaseKey(apk);
            MainActivity main = Host.start();
            // The hash has the right length and the byte count is correct, so only the hash
            // comparison can reject this release.
            release(folder, "0".repeat(64), apk.length);
            Host.bridge(main).openAppUpdate("0.3.38");
            // Passes only once the last script run on the page is the progress callback with the
            // failure text and false.
            Host.await(() -> "window.talrilinUpdateProgress?.(\"Проверка файла обновления не пройдена.\",false)".equals(Host.js(main)));

            // HexFormat.of() gives lowercase hex, the form used in the release description.
            release(folder, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)), apk.length);
            // Android replaces the app, and the new version starts without a relaunch marker of its
            // own; then the installer reports success to the session's receiver.
            app.getSharedPreferences("update-relaunch", 0).edit().clear().commit();
            Host.bridge(main).openAppUpdate("0.3.38");
            Host.await(() -> Installer.committed != null);
            // Acts as Android's installer by sending STATUS_SUCCESS to the receiver that was given
            // to commit.
            Installer.committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            Host.await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001) != null);
            assertEquals("«Talrilin» обновлена до 0.3.38", shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(2001).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // The server runs on a port that the next tests may need, so it is stopped even when
            // an assertion fails.
            server.stop();
        }
    }
}
