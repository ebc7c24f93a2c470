/*
 * Downloads an image from an allowed URL on a single worker thread and stores it in
 * Pictures/Talrilin. Success and the file name are reported to MainActivity.photoResult. The
 * storing step, publish, is shared with CachedAttachmentExport, which writes to Downloads through
 * the same pending insert, copy and release.
 */
package app.talrilin.messenger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Saves a photo of the page into the phone's gallery.
 */
final class PhotoGallery {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /** The cookie goes with the request, so only the allowed origin is asked. */
    static void save(MainActivity activity, String url, String name, String cookie) {
        ContentResolver resolver = activity.getContentResolver();
        IO.execute(() -> {
            boolean ok = false;
            try {
                // A refused URL or name takes the same failure path as a network error, so the
                // page still gets a result.
                if (url == null || !MainActivity.allowed(Uri.parse(url)) || name == null || name.isEmpty())
                    throw new IOException("Refused photo");
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(20_000);
                    // Redirects are not followed, so a 3xx answer fails the status check instead
                    // of sending the cookie on.
                    connection.setInstanceFollowRedirects(false);
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                    String type = connection.getContentType();
                    if (connection.getResponseCode() != 200 || type == null || !type.startsWith("image/"))
                        throw new IOException("Not a photo: " + connection.getResponseCode() + " " + type);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Talrilin");
                    try (InputStream input = connection.getInputStream()) {
                        publish(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, input);
                    }
                    ok = true;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception error) {
                Log.w("Talrilin", "Photo not saved", error);
            }
            // Reached after both outcomes, on the worker thread. A null name is reported as an
            // empty one.
            activity.photoResult(ok, name == null ? "" : name);
        });
    }

    /**
     * Writes content into a new MediaStore entry that stays pending, hidden from other apps, until
     * the write is complete. A failure removes the entry, so no half-written file stays in MediaStore.
     */
    static Uri publish(ContentResolver resolver, Uri collection, ContentValues values, InputStream content) throws Exception {
        // values is changed in place: IS_PENDING is added here, and the map is cleared after the
        // copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) throw new IOException("MediaStore unavailable");
        try {
            try (OutputStream output = resolver.openOutputStream(uri)) {
                // A null stream becomes an IOException, so the catch below removes the entry.
                if (output == null) throw new IOException();
                byte[] buffer = new byte[32_768];
                // Copies 32 KiB at a time until the input ends. content is not closed here; the
                // caller closes it.
                for (int count; (count = content.read(buffer)) != -1; ) output.write(buffer, 0, count);
            }
            // After clearing, only IS_PENDING=0 is sent, so the name and path given at insert are
            // not rewritten.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        } catch (Exception error) {
            // This also runs when the update fails, and the error is rethrown to the caller.
            resolver.delete(uri, null, null);
            throw error;
        }
    }
}
