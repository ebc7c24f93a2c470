/*
 * Helpers that play Android, the page and the server's other users for the activity tests. They
 * start MainActivity, find the WebView and the "TalrilinNative" bridge in its view tree, read the
 * last script it evaluated, poll for late results, build WebResourceRequests, run the stub HTTPS
 * server and post to it. A ContentProvider records MediaStore inserts and the files written
 * through them. Several helpers idle the main looper because the activity posts its work there.
 * The WebView lookup depends on the order of the children in the activity's layout.
 */
package app.talrilin.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The host's part in the tests: what Android, the page and the servers' other users do. */
final class Host {
    static MainActivity start() { return start(launcher()); }

    /**
     * setup() takes the activity through create, start and resume; focusing the window afterwards
     * completes the launch.
     */
    static MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get(); }

    /**
     * The launcher intent of the app's own package, so start() behaves like a tap on the app icon.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.talrilin.messenger");
    }

    static WebView web(MainActivity activity) {
        // The layout is the first child of the content view, and the WebView is its second child;
        // PageTest reads the first child as the call-access button. Reordering the layout breaks
        // both casts.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) layout.getChildAt(1);
    }

    static MainActivity.NativeCalls bridge(MainActivity activity) {
        // The object MainActivity registered on the WebView under the name "TalrilinNative", which
        // the tests call as the page would.
        return (MainActivity.NativeCalls) shadowOf(web(activity)).getJavascriptInterface("TalrilinNative");
    }

    /** The page's last script, once the main looper has run what was posted to it. */
    static String js(MainActivity activity) {
        // Idling first makes scripts that were posted but not yet evaluated count as the last one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s in all, idling the main looper each round so
        // posted results land.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails with this message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * A GET with a user gesture, no headers and no redirect; only the URL and the main-frame flag
     * vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The stand-in server on port 443, serving a fresh folder. */
    static StubServer server(Path folder) throws Exception { return new StubServer(folder, 443); }

    /** What another user of the server does: a POST with a session cookie. */
    static void post(String url, String json) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", "session=caller");
        // The output stream is closed before the response code is read; reading the code is what
        // completes the exchange.
        try (OutputStream output = connection.getOutputStream()) { output.write(json.getBytes(StandardCharsets.UTF_8)); }
        assertTrue(connection.getResponseCode() == 200);
        connection.disconnect();
    }

    /** MediaStore as Android provides it: rows with their display name, folder and file. */
    static final class Media extends ContentProvider {
        /**
         * Parallel lists: the row and the file at index i belong to the entry with id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        /**
         * "media" is MediaStore's authority, so the app's MediaStore calls reach this provider.
         */
        static Media install() { return Robolectric.setupContentProvider(Media.class, "media"); }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            try {
                // Copies the values so the recorded row is not affected by the caller's later
                // changes to its own object.
                rows.add(new ContentValues(values));
                files.add(Files.createTempFile("media", null).toFile());
                // Ids count from 1, since the size is taken after the add; RingtoneTest predicts
                // the next URI from this.
                return ContentUris.withAppendedId(uri, rows.size());
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges the new values into the existing row, for example an is_pending change.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }
        /**
         * Clears the row instead of removing it, so the ids of later rows still match their
         * indexes.
         */
        @Override public int delete(Uri uri, String where, String[] args) { rows.get((int) ContentUris.parseId(uri) - 1).clear(); return 1; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * An empty cursor with the requested columns, so any lookup finds nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }

        /** The bytes of the published entry with that name, or null. */
        byte[] published(String name) throws Exception {
            // The first row with that display name and is_pending exactly 0 wins. Rows that are
            // still pending, lack the column, or were cleared by delete are skipped.
            for (int i = 0; i < rows.size(); i++)
                if (name.equals(rows.get(i).getAsString("_display_name")) && Integer.valueOf(0).equals(rows.get(i).getAsInteger("is_pending")))
                    return Files.readAllBytes(files.get(i).toPath());
            return null;
        }
    }
}
