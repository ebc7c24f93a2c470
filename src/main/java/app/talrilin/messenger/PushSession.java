package app.talrilin.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The push session: the page's session cookie, the push token and the server calls made with them.
 */
final class PushSession {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("talrilin-push", Context.MODE_PRIVATE);
    }

    static String cookie(Context context) { return prefs(context).getString("cookie", ""); }

    /** Stores the page's cookie; a changed one registers the push token again. */
    static void saveCookie(Context context, String cookie) {
        String value = cookie == null ? "" : cookie;
        if (value.equals(cookie(context))) return;
        prefs(context).edit().putString("cookie", value).commit();
        register(context);
    }

    /** Sends the token once both it and a cookie are stored. A failure is only logged. */
    static void register(Context context) {
        Context app = context.getApplicationContext();
        String token = prefs(app).getString("fcm", "");
        if (token.isEmpty() || cookie(app).isEmpty()) return;
        IO.execute(() -> {
            try {
                request(app, "/api/push/register", "POST", new JSONObject().put("token", token));
            } catch (Exception error) {
                Log.w("TalrilinPush", "Push registration failed", error);
            }
        });
    }

    /** Runs on the messaging service's worker thread, so the request is made in place. */
    static void delivered(Context context, Map<String, String> data) {
        String chat = data.get("chat"), message = data.get("message");
        if (!MessageAlerts.valid(chat) || !MessageAlerts.valid(message)) return;
        try {
            request(context, "/api/messages/delivered", "POST",
                    new JSONObject().put("chat", chat).put("message", message));
        } catch (Exception error) {
            Log.w("TalrilinPush", "Delivery report failed", error);
        }
    }

    /** Anything but 200 throws. Redirects are not followed, so the cookie goes to MainActivity.HOME only. */
    static JSONObject request(Context context, String path, String method, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(MainActivity.HOME + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            String cookie = cookie(context);
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != 200)
                throw new IOException(method + " " + path + ": " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** True once for the nonce that CallAlerts.mainIntent stored for this call. */
    static synchronized boolean consumeAnswer(Context context, String id, String nonce) {
        SharedPreferences values = prefs(context);
        if (id == null || nonce == null || !id.equals(values.getString("answerCall", ""))
                || !nonce.equals(values.getString("answerNonce", ""))) return false;
        values.edit().remove("answerCall").remove("answerNonce").commit();
        return true;
    }

    /** Forgets the session, its stored call and its notifications. */
    static void clear(Context context) {
        prefs(context).edit().remove("cookie").commit();
        CallAlerts.dismiss(context, null);
        MessageAlerts.clear(context);
    }
}
