/*
 * Robolectric tests that drive MainActivity's JavaScript bridge and WebView clients wherever files
 * move: a photo fetched from the stub server is saved to MediaStore, a cached attachment is
 * streamed in base64 chunks after a confirmation dialog, a page download is handed to
 * DownloadManager, and file-picker results go back to the page. Each test starts the activity
 * through Host and acts as the page by calling the bridge or the WebView's listeners. It then
 * checks the script the activity evaluated, the bytes the Media provider published, or what the
 * shadows recorded. Dialog clicks and script reads idle the main looper first, because the
 * activity posts its replies there.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * OTHER is EXPORT with every '1' turned into '2', so the two ids differ and a second export
     * can be told apart from the first.
     */
    static final String EXPORT = "3c2b1a00-0000-4000-8000-00000000e1a1", OTHER = EXPORT.replace('1', '2');

    /**
     * NO_WRAP keeps the encoded chunk on a single line with no line breaks.
     */
    static String base64(String text) { return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }

    /**
     * Presses a button on the newest dialog, then idles the main looper so that anything the
     * button's listener posted runs before the next assertion.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's own notification icon is copied to photos/cat.png in a fresh folder served on port
     * 443. Saving cat.png ends with the page being told true and the same bytes published under
     * Pictures/Talrilin. dog.png is not in the folder, so saving it ends with false.
     */
    @Test public void savedPhotoLandsInPicturesAndAMissingOneIsReported() throws Exception {
        Path folder = Files.createTempDirectory("stub");
        Files.createDirectories(folder.resolve("photos"));
        Path photo = Files.copy(Path.of("src/main/res/drawable/ic_notification_talrilin.png"), folder.resolve("photos/cat.png"));
        StubServer server = Host.server(folder);
        try {
            Host.Media media = Host.Media.install();
            MainActivity main = Host.start();
            Host.bridge(main).savePhoto("https://chat.example/photos/cat.png", "cat.png");
            // Polled with Host.await because the page is told only after a delay.
            Host.await(() -> "window.talrilinPhotoSaved?.(true,\"cat.png\")".equals(Host.js(main)));
            // published only counts rows whose is_pending is 0, so this also shows the entry was
            // finalised.
            assertArrayEquals(Files.readAllBytes(photo), media.published("cat.png"));
            assertEquals("Pictures/Talrilin", media.rows.get(0).getAsString("relative_path"));
            Host.bridge(main).savePhoto("https://chat.example/photos/dog.png", "dog.png");
            Host.await(() -> "window.talrilinPhotoSaved?.(false,\"dog.png\")".equals(Host.js(main)));
        } finally {
            // Runs even when an assertion fails, so port 443 is free for the next test.
            server.stop();
        }
    }

    /**
     * Traced: prepare declares 6 bytes, and a second prepare is refused while the first is open.
     * Confirming the dialog and answering "true" to its script opens writing. "abc" is 3 bytes;
     * "defg" would make 7 > 6 and is refused without being kept; "def" reaches exactly 6.
     * Finishing then publishes "abcdef" and shows the toast.
     */
    @Test public void approvedCachedAttachmentIsSavedToDownloadsAndCancelTellsThePage() throws Exception {
        Host.Media media = Host.Media.install();
        MainActivity main = Host.start();
        MainActivity.NativeCalls bridge = Host.bridge(main);
        assertTrue(bridge.prepareCachedAttachment(EXPORT, "report.txt", 6));
        assertFalse("one export at a time", bridge.prepareCachedAttachment(OTHER, "other.txt", 1));
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button evaluates a script on the page, and the page's answer arrives
        // through this callback.
        shadowOf(Host.web(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(bridge.writeCachedAttachment(EXPORT, base64("abc")));
        assertFalse("past the declared size", bridge.writeCachedAttachment(EXPORT, base64("defg")));
        assertTrue(bridge.writeCachedAttachment(EXPORT, base64("def")));
        bridge.finishCachedAttachment(EXPORT, false);
        assertArrayEquals("abcdef".getBytes(StandardCharsets.UTF_8), media.published("report.txt"));
        assertEquals("Файл сохранён в «Загрузки».", ShadowToast.getTextOfLatestToast());

        // A name containing a path is refused before any dialog appears. The plain name that
        // follows is accepted, so the finished export no longer blocks a new one.
        assertFalse("a name with a folder", bridge.prepareCachedAttachment(OTHER, "../other.txt", 1));
        assertTrue(bridge.prepareCachedAttachment(OTHER, "other.txt", 1));
        click(DialogInterface.BUTTON_NEGATIVE);
        // After the negative button, the page is told to cancel that id, and writes to it fail
        // afterwards.
        assertEquals("window.talrilinCancelCachedAttachment?.(\"" + OTHER + "\")", Host.js(main));
        assertFalse(bridge.writeCachedAttachment(OTHER, base64("x")));
    }

    /**
     * A download from a host other than chat.example shows no dialog. A chat.example download asks
     * first, and after the positive button it enqueues one DownloadManager request whose headers
     * carry the cookie set for chat.example.
     */
    @Test public void pageDownloadCarriesTheSessionCookieOnlyFromTheAllowedOrigin() {
        MainActivity main = Host.start();
        CookieManager.getInstance().setCookie("https://chat.example", "session=abc");
        shadowOf(Host.web(main)).getDownloadListener().onDownloadStart("https://other.example/a.pdf", "ua", "", "application/pdf", 10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Host.web(main)).getDownloadListener().onDownloadStart("https://chat.example/files/a.pdf", "ua", "", "application/pdf", 10);
        click(AlertDialog.BUTTON_POSITIVE);
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders().toString().contains("session=abc"));
    }

    @Test public void fileChooserResultReachesThePageAndCancelGivesNull() {
        MainActivity main = Host.start();
        WebView web = Host.web(main);
        // A one-slot array because the lambda can only capture effectively final locals; the
        // callback writes the page's result into it.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            // Both types are passed as one comma-joined string, as the accept attribute gives
            // them.
            @Override public String[] getAcceptTypes() { return new String[]{"image/*,application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The OK result's data URI reaches the page as a one-element array. In the second round,
        // RESULT_CANCELED with no data gives the page null.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        assertEquals(Uri.parse("content://picked/1"), chosen[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }
}
