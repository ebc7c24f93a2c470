/*
 * Downloads a newer APK of the running app in the background, verifies it and hands it to the
 * system package installer. begin fetches release metadata and checks the version, path, hash
 * format and size. It then reuses a cached file that already matches or streams a .part file,
 * checks its SHA-256, and passes it through validate before storing it in ready and readyVersion.
 * installOrAsk either defers during a call, sends the user to the install-permission setting, or
 * copies the file into a PackageInstaller session on the same worker thread. resume re-enters
 * after the settings screen, result handles the installer's broadcast, the static busy flag blocks
 * overlapping runs, and progress text goes through MainActivity.updateProgress.
 */
package app.talrilin.messenger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppUpdates {
    /**
     * A single worker thread, so download and install tasks run one at a time in the order they
     * are submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Set by begin and cleared on failures, deferrals and a final installer status; while it is
     * true, begin returns without doing anything.
     */
    private static boolean busy;
    /**
     * Holds a verified APK awaiting install; installOrAsk clears it before starting a session, so
     * resume does nothing after that.
     */
    private static File ready;
    private static String readyVersion;
    /**
     * Starts at -1 so the first chunk, even at 0%, always produces a progress message.
     */
    private static int lastProgress;

    static synchronized void begin(MainActivity activity, String currentVersion) {
        // Requires exactly three dot-separated numeric parts, such as "2.10.3", which
        // compareVersions relies on when it indexes three parts.
        if (currentVersion == null || !currentVersion.matches("\\d+\\.\\d+\\.\\d+") || busy) return;
        busy = true; lastProgress = -1;
        MainActivity.updateProgress("Скачиваем обновление…", true);
        Context appContext = activity.getApplicationContext();
        IO.execute(() -> {
            File apk = null; String version = "";
            try {
                JSONObject info = new JSONObject(new String(downloadText("https://updates.example/api/releases"), "UTF-8"))
                        .getJSONObject("android");
                version = info.getString("version");
                // Only a lower version is rejected here; an equal one passes, and validate later
                // demands a strictly higher version code than the installed one.
                if (!version.matches("\\d+\\.\\d+\\.\\d+") || compareVersions(version, currentVersion) < 0) {
                    throw new IOException("Версия обновления изменилась. Проверьте обновления ещё раз.");
                }
                // The path is built locally from the checked version and must equal the server's
                // "path" field, so the download URL is the fixed host plus this string.
                String path = "/download/Talrilin-" + version + ".apk";
                String expectedHash = info.getString("sha256");
                long expectedSize = info.getLong("bytes");
                if (!path.equals(info.getString("path")) || !expectedHash.matches("[a-f0-9]{64}")
                        || expectedSize <= 0 || expectedSize > 100_000_000) {
                    throw new IOException("Некорректное обновление.");
                }
                File directory = new File(appContext.getFilesDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("Не удалось сохранить обновление.");
                apk = new File(directory, "Talrilin-" + version + ".apk");
                // A missing file has length 0, which fails the size test because expectedSize is
                // positive; a cached file with the right length and hash skips the download.
                if (apk.length() == expectedSize && expectedHash.equals(hash(apk))) {
                    validate(appContext, apk, version); ready = apk; readyVersion = version;
                    activity.runOnUiThread(() -> installOrAsk(activity)); return;
                }
                // Bytes go to a .part file, and the .apk name is produced only by renaming a file
                // whose hash matched.
                File part = new File(directory, "Talrilin-" + version + ".part");
                HttpsURLConnection connection = connect("https://updates.example" + path);
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32_768]; long total = 0; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Aborts as soon as the running total passes the expected size, before the
                        // surplus bytes are written.
                        total += read; if (total > expectedSize) throw new IOException("Размер обновления не совпадает.");
                        output.write(buffer, 0, read);
                        // For example, 49,152,000 of 98,304,000 bytes gives 50; messages are sent
                        // only when this integer changes, so at most 101 of them appear.
                        int percent = (int) (total * 100 / expectedSize);
                        if (percent != lastProgress) {
                            lastProgress = percent;
                            MainActivity.updateProgress("Скачиваем обновление: " + percent + "%", true);
                        }
                    }
                    // The sync flushes data to disk before hashing and renaming; a stream that
                    // ends early leaves total below expectedSize and is rejected here.
                    output.getFD().sync(); if (total != expectedSize) throw new IOException("Загрузка прервалась. Попробуйте ещё раз.");
                } finally { connection.disconnect(); }
                if (!expectedHash.equals(hash(part))) { part.delete(); throw new IOException("Проверка файла обновления не пройдена."); }
                // How File.renameTo treats an existing target depends on the platform, so any old
                // copy is removed first.
                if (apk.exists()) apk.delete();
                if (!part.renameTo(apk)) throw new IOException("Не удалось сохранить обновление.");
                validate(appContext, apk, version); ready = apk; readyVersion = version;
                activity.runOnUiThread(() -> installOrAsk(activity));
            } catch (Exception error) {
                // Only the busy reset takes the class lock, matching the synchronized check in
                // begin; a null exception message falls back to a generic text.
                synchronized (AppUpdates.class) { busy = false; }
                MainActivity.updateProgress(error.getMessage() == null ? "Не удалось обновить приложение. Попробуйте ещё раз."
                        : error.getMessage(), false);
            }
        });
    }

    /**
     * Compares numerically part by part, so "1.10.0" against "1.9.9" returns 1 at the second part
     * because 10 > 9, unlike a string comparison; parts beyond int range throw, and begin's
     * handler catches that.
     */
    private static int compareVersions(String first, String second) {
        String[] left = first.split("\\."); String[] right = second.split("\\.");
        for (int index = 0; index < 3; index++) {
            int leftPart = Integer.parseInt(left[index]), rightPart = Integer.parseInt(right[index]);
            if (leftPart != rightPart) return leftPart > rightPart ? 1 : -1;
        } return 0;
    }

    private static HttpsURLConnection connect(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx reply is not followed and fails the 200 check below.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
        // getResponseCode sends the request; on success the connection is returned still open, and
        // callers disconnect it in their finally blocks.
        if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Сервер обновлений недоступен."); }
        return connection;
    }
    private static byte[] downloadText(String url) throws Exception {
        HttpsURLConnection connection = connect(url);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs after each write, so at most one extra buffer past 50,000 bytes
                // is held before the response is rejected.
                output.write(buffer, 0, read); if (output.size() > 50_000) throw new IOException("Некорректный ответ сервера.");
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    private static String hash(File file) throws Exception {
        if (!file.isFile()) return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768]; int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters for SHA-256, the same shape begin
        // requires for the expected hash.
        for (byte value : digest.digest()) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    private static void validate(Context context, File file, String expectedVersion) throws Exception {
        PackageManager manager = context.getPackageManager();
        // Reads the archive's manifest and signers without installing it; the result is null when
        // the file cannot be parsed as a package.
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Same package name, a versionName equal to the metadata version, and a version code
        // strictly above the installed one.
        if (archive == null || !context.getPackageName().equals(archive.packageName) || !expectedVersion.equals(archive.versionName)
                || archive.getLongVersionCode() <= current.getLongVersionCode()) {
            throw new IOException("Обновление не подходит для установленной версии.");
        }
        // Both sides must have exactly one signer with byte-identical certificates; a multi-signer
        // APK fails instead of having its signer sets compared.
        if (archive.signingInfo == null || current.signingInfo == null
                || archive.signingInfo.getApkContentsSigners().length != 1
                || current.signingInfo.getApkContentsSigners().length != 1
                || !Arrays.equals(archive.signingInfo.getApkContentsSigners()[0].toByteArray(),
                    current.signingInfo.getApkContentsSigners()[0].toByteArray())) {
            throw new IOException("Подпись обновления не совпадает с «Talrilin».");
        }
    }

    static void installOrAsk(MainActivity activity) {
        if (ready == null) return;
        // ready is kept and busy cleared, so a later begin finds the cached verified file and goes
        // straight back here.
        if (activity.isCallActiveForUpdate()) {
            busy = false;
            MainActivity.updateProgress("Обновление скачано. Установка продолжится после звонка.", false);
            return;
        }
        // Without install permission, ready stays set and the settings screen opens; resume can
        // then continue once the user comes back.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            MainActivity.updateProgress("Файл скачан. Разрешите «Talrilin» устанавливать обновления и вернитесь в приложение.",
                    true);
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception error) {
                busy = false;
                MainActivity.updateProgress("Откройте настройки Android и разрешите установку для «Talrilin».", false);
            }
            return;
        }
        MainActivity.updateProgress("Устанавливаем обновление…", true);
        Context appContext = activity.getApplicationContext();
        // ready is cleared before queuing, so a repeated resume cannot open a second session; the
        // file stays on disk for begin's cache path.
        File apk = ready; String version = readyVersion; ready = null;
        IO.execute(() -> {
            PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            // Set once the session is committed; a later failure must not abandon it.
            boolean committed = false;
            try {
                // Checked again on the worker right before installing, since the file sat on disk
                // after the download.
                validate(appContext, apk, version);
                PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                parameters.setAppPackageName(appContext.getPackageName()); parameters.setSize(apk.length());
                // On API 31 and above, this asks to install without a prompt where the platform
                // permits it; otherwise result receives STATUS_PENDING_USER_ACTION.
                if (Build.VERSION.SDK_INT >= 31) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                sessionId = installer.createSession(parameters);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (FileInputStream input = new FileInputStream(apk);
                            OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                        byte[] buffer = new byte[32_768]; int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        session.fsync(output);
                    }
                    // Using the session id as the request code gives each session its own
                    // PendingIntent; the mutable flag lets the installer add status extras.
                    PendingIntent result = PendingIntent.getBroadcast(appContext, sessionId,
                            new Intent(appContext, UpdateResultReceiver.class).setAction("app.talrilin.UPDATE_RESULT")
                                    .putExtra("updateSession", sessionId),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(result.getIntentSender());
                    committed = true;
                }
            } catch (Exception error) {
                Log.e("TalrilinUpdates", "Install session failed; committed=" + committed, error);
                // After a commit the outcome arrives through result, so the session is neither
                // abandoned nor is busy reset here.
                if (!committed) {
                    if (sessionId >= 0) { try { installer.abandonSession(sessionId); } catch (Exception ignored) {} }
                    busy = false;
                    MainActivity.updateProgress("Установка не завершена. Нажмите «Обновить» ещё раз — файл уже сохранён.", false);
                }
            }
        });
    }

    static void resume(MainActivity activity) {
        if (ready == null) return;
        if (activity.getPackageManager().canRequestPackageInstalls()) installOrAsk(activity);
        else { busy = false; MainActivity.updateProgress("Файл сохранён. Для установки разрешите обновления от «Talrilin», затем нажмите «Обновить».", false); }
    }

    static void result(Context context, Intent intent) {
        // A missing status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i("TalrilinUpdates", "Install result: status=" + status + ", session="
                + intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) + ", message="
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        // The system confirmation screen is launched and busy stays set while it is open; busy is
        // cleared only if that launch throws.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // NEW_TASK is needed because the context here may be a non-activity context, such
                // as a receiver's.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { context.startActivity(confirmation); MainActivity.updateProgress("Android просит подтвердить установку обновления.", true); }
                catch (Exception error) {
                    busy = false;
                    MainActivity.updateProgress("Откройте «Talrilin», чтобы продолжить установку.", false);
                }
            }
            return;
        }
        // Every final status clears busy; on success, UpdateRelaunch.completed takes over.
        busy = false;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateRelaunch.completed(context);
        }
        else MainActivity.updateProgress("Android не завершил установку. Файл сохранён; можно повторить обновление.",
                false);
    }
}
