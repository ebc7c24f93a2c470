package app.talrilin.messenger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies an attachment that the page holds in its cache into Downloads: one export at a time,
 * approved by the user, received in Base64 chunks up to its declared size.
 */
final class CachedAttachmentExport {
    static final class Request {
        final String id;
        final String name;
        final long size;
        private boolean approved;
        private File file;
        private long written;

        Request(String id, String name, long size) { this.id = id; this.name = name; this.size = size; }
    }

    private Request open;

    /** Null for an invalid id, a name that is not a plain file name, a size below 1, or while another export is open. */
    synchronized Request prepare(String id, String name, long size) {
        if (open != null || !MessageAlerts.valid(id) || size <= 0 || name == null || name.isEmpty()
                || name.length() > 255 || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."))
            return null;
        open = new Request(id, name, size);
        return open;
    }

    synchronized boolean isPending(Request request) { return request == open && !request.approved; }

    synchronized boolean approve(Request request) {
        if (!isPending(request)) return false;
        request.approved = true;
        return true;
    }

    synchronized void cancel(Request request) { if (request == open) cancelAll(); }

    synchronized void cancelAll() {
        if (open != null && open.file != null) open.file.delete();
        open = null;
    }

    /** Refuses a chunk of another or unapproved export, and one that would pass the declared size. */
    synchronized boolean append(String id, String chunk, File cacheDir) {
        Request request = open;
        if (request == null || !request.approved || !request.id.equals(id) || chunk == null) return false;
        try {
            byte[] data = Base64.decode(chunk, Base64.DEFAULT);
            if (request.written + data.length > request.size) return false;
            if (request.file == null) request.file = File.createTempFile("attachment-", ".part", cacheDir);
            try (FileOutputStream output = new FileOutputStream(request.file, true)) { output.write(data); }
            request.written += data.length;
            return true;
        } catch (Exception error) {
            Log.w("Talrilin", "Attachment chunk not written", error);
            return false;
        }
    }

    /** Saves a complete export that was not aborted; the export ends either way. */
    synchronized boolean finish(String id, boolean aborted, ContentResolver resolver) {
        Request request = open;
        if (request == null || !request.id.equals(id)) return false;
        try {
            if (aborted || !request.approved || request.file == null || request.written != request.size) return false;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, request.name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            try (InputStream input = new FileInputStream(request.file)) {
                PhotoGallery.publish(resolver, MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, input);
            }
            return true;
        } catch (Exception error) {
            Log.w("Talrilin", "Attachment not saved", error);
            return false;
        } finally {
            cancelAll();
        }
    }
}
