/*
 * Keeps the user's call ringtone choice: one of five bundled sounds, or a custom audio file the
 * user uploads. The choice and the Uris of sounds already copied into shared storage are saved in
 * a private preferences file. sound() resolves the current choice to a playable Uri, falling back
 * to the bundled default and then to the system ringtone. channel() turns that Uri into a
 * notification channel id. set() checks and imports a new file, saves the choice, and then removes
 * the file and channel that the new custom sound replaced.
 */
package app.talrilin.messenger;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class RingtoneSettings {
    /**
     * Built-in ids; each one is loaded from the raw resource "talrilin_" + id.
     */
    private static final String[] IDS = {"spark", "pulse", "glow", "orbit", "warm"};

    /**
     * The file holds the key "selected" and one "uri-" + id key for each sound copied so far,
     * where "uri-custom" is the uploaded file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("talrilin-ringtones", Context.MODE_PRIVATE);
    }

    static boolean builtin(String id) {
        for (String current : IDS) if (current.equals(id)) return true;
        return false;
    }

    /**
     * A stored value that is neither built in nor "custom" falls back to "spark", so a stored
     * "old" reads as "spark".
     */
    static String selected(Context context) {
        String id = prefs(context).getString("selected", "spark");
        return builtin(id) || "custom".equals(id) ? id : "spark";
    }

    /**
     * "configured" is true only after a choice has been saved, even when the id shown is the
     * default "spark". Errors from JSONObject.put are swallowed, so a partial object can be
     * returned.
     */
    static JSONObject get(Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", selected(context));
            result.put("configured", prefs(context).contains("selected"));
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Takes the 64 lowercase hex digits of the SHA-256 digest and keeps only the first 24, which
     * are the first 12 digest bytes. The "& 0xff" stops negative bytes from printing as
     * sign-extended values.
     */
    static String hash(byte[] content) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
        StringBuilder out = new StringBuilder();
        for (byte current : digest) out.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return out.substring(0, 24);
    }

    /**
     * Flags the row as a ringtone and a notification sound but not music, places it under the
     * Ringtones/Talrilin folder, and returns whatever Uri PhotoGallery.publish gives back.
     */
    static Uri store(Context context, byte[] content, String mime, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/Talrilin");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 0);
        return PhotoGallery.publish(context.getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                new ByteArrayInputStream(content));
    }

    /**
     * A Uri counts as usable only if it can be opened for reading right now. The descriptor is
     * closed straight away, and any exception, such as a parse error or a deleted file, gives
     * false.
     */
    static boolean readable(Context context, String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            AssetFileDescriptor file = context.getContentResolver().openAssetFileDescriptor(Uri.parse(value), "r");
            boolean available = file != null;
            if (file != null) file.close();
            return available;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reuses the cached Uri while it can still be opened. Otherwise it copies the raw resource
     * into shared storage again and caches the new Uri. The class lock means concurrent callers
     * cannot both make a copy.
     */
    static synchronized Uri builtinSound(Context context, String id) throws Exception {
        SharedPreferences values = prefs(context);
        String key = "uri-" + id;
        String existing = values.getString(key, "");
        if (readable(context, existing)) return Uri.parse(existing);
        @SuppressLint("DiscouragedApi")
        int resource = context.getResources().getIdentifier("talrilin_" + id, "raw", context.getPackageName());
        byte[] sound;
        try (InputStream input = context.getResources().openRawResource(resource);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            sound = output.toByteArray();
        }
        Uri uri = store(context, sound, "audio/wav", "Talrilin-" + id + ".wav");
        // commit writes the preference synchronously, so the Uri is saved before it is returned.
        values.edit().putString(key, uri.toString()).commit();
        return uri;
    }

    /**
     * Resolves in order: a readable custom file, then the "spark" sound when the custom file is
     * gone, then the system default ringtone if anything throws.
     */
    static synchronized Uri sound(Context context) {
        try {
            String id = selected(context);
            if ("custom".equals(id)) {
                String value = prefs(context).getString("uri-custom", "");
                if (readable(context, value)) return Uri.parse(value);
                id = "spark";
            }
            return builtinSound(context, id);
        } catch (Exception exception) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
    }

    /**
     * A channel's sound is fixed once the channel is created, so the id carries a hash of the
     * sound Uri and a new sound yields a new channel id. If hashing fails, a fixed id is used.
     */
    static String channel(Context context) {
        Uri value = sound(context);
        try {
            return "talrilin-ringtone-v2-" + hash(value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return "talrilin-ringtone-v2-spark";
        }
    }

    /**
     * Validates the request, imports any upload, commits the choice and then cleans up the old
     * file. On failure it deletes the new import and returns ok=false with an error text.
     */
    public static synchronized JSONObject set(Context context, String id, String audioBase64, String fileName) {
        JSONObject result = new JSONObject();
        Uri imported = null;
        try {
            if (!builtin(id) && !"custom".equals(id)) throw new IllegalArgumentException();
            // Changing the ringtone is refused while the "incoming" entry in PushSession's
            // preferences is non-empty. This IllegalStateException is the only failure whose own
            // message reaches the caller.
            if (!PushSession.prefs(context).getString("incoming", "").isEmpty())
                throw new IllegalStateException("Завершите входящий звонок.");
            SharedPreferences.Editor editor = prefs(context).edit();
            // Read before anything changes, so the previous custom file can be removed once the
            // new one is committed.
            String oldUri = prefs(context).getString("uri-custom", "");
            if ("custom".equals(id) && audioBase64 != null && !audioBase64.isEmpty()) {
                // The length is checked before decoding. The cap is 7 × 1024 × 1024 = 7,340,032
                // characters, just above the roughly 6,990,507 characters that 5 MiB of audio
                // encodes to.
                if (audioBase64.length() > 7_340_032) throw new IllegalArgumentException();
                byte[] audio = Base64.decode(audioBase64, Base64.DEFAULT);
                // 5 × 1024 × 1024 = 5,242,880 bytes. An empty decode is also rejected.
                if (audio.length == 0 || audio.length > 5 * 1024 * 1024)
                    throw new IllegalArgumentException();
                // The extension decides the MIME type. "Song.MP3" gives "mp3", which maps to
                // audio/mpeg. A name with no dot gives "", which falls into the default branch and
                // is rejected.
                String extension = fileName != null && fileName.contains(".")
                        ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                String mime;
                switch (extension) {
                    case "mp3": mime = "audio/mpeg"; break;
                    case "m4a": case "mp4": mime = "audio/mp4"; break;
                    case "ogg": mime = "audio/ogg"; break;
                    case "wav": mime = "audio/wav"; break;
                    case "aac": mime = "audio/aac"; break;
                    default: throw new IllegalArgumentException();
                }
                // Naming the file after a hash of its content means re-uploading the same audio
                // gives the same display name.
                imported = store(context, audio, mime, "Talrilin-custom-" + hash(audio) + "." + extension);
                // The duration is read from the stored copy and must be 200 ms to 60 s. If the
                // duration is missing, parseLong throws and the import fails. The retriever is
                // always released.
                MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                try {
                    metadata.setDataSource(context, imported);
                    long duration = Long.parseLong(metadata.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (duration < 200 || duration > 60_000) throw new IllegalArgumentException();
                } finally {
                    metadata.release();
                }
                // Staged on the same editor as "selected", so the new Uri and the choice are
                // committed together at the commit below.
                editor.putString("uri-custom", imported.toString());
            } else if ("custom".equals(id)) {
                // Choosing "custom" without new audio needs an earlier custom file that can still
                // be opened.
                if (!readable(context, oldUri)) throw new IllegalArgumentException();
            } else builtinSound(context, id);
            // A failed commit is turned into an exception, so the catch deletes the import instead
            // of leaving an unreferenced file.
            if (!editor.putString("selected", id).commit()) throw new IOException();
            // Only when a different custom file replaced an older one. The old channel id is
            // rebuilt the same way channel() builds it, and failures here don't undo the saved
            // choice.
            if (imported != null && !oldUri.isEmpty() && !oldUri.equals(imported.toString())) {
                try {
                    String oldChannel = "talrilin-ringtone-v2-"
                            + hash(oldUri.getBytes(StandardCharsets.UTF_8));
                    context.getSystemService(NotificationManager.class)
                            .deleteNotificationChannel(oldChannel);
                    context.getContentResolver().delete(Uri.parse(oldUri), null, null);
                } catch (Exception ignored) {}
            }
            result.put("ok", true);
            result.put("id", id);
        } catch (Exception exception) {
            // Rollback: whatever was imported during this call is removed before the error is
            // reported.
            if (imported != null) try {
                context.getContentResolver().delete(imported, null, null);
            } catch (Exception ignored) {}
            try {
                result.put("ok", false);
                result.put("error", exception instanceof IllegalStateException ? exception.getMessage()
                        : "Не удалось сохранить мелодию. Используйте MP3, WAV, M4A, OGG или AAC до 5 МБ и 60 секунд.");
            } catch (Exception ignored) {}
        }
        return result;
    }
}
