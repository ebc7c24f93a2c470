/*
 * Handles Firebase Cloud Messaging events: a new token is saved under "fcm" and passed to
 * PushSession.register, and each data message is routed by its "type" field to message or call
 * notifications.
 */
package app.talrilin.messenger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TalrilinMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        PushSession.prefs(this).edit().putString("fcm", token).apply();
        PushSession.register(this);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if ("message".equals(data.get("type"))) {
            // delivered runs in finally, so it is reported even when show returns early or throws.
            try { MessageAlerts.show(this, data); } finally { PushSession.delivered(this, data); }
            return;
        }
        String id = data.get("call");
        // Any call push without a valid call id is dropped, including call-ended.
        if (!CallAlerts.valid(id)) return;
        if ("call-ended".equals(data.get("type"))) { CallAlerts.dismiss(this, id); return; }
        if (!"incoming-call".equals(data.get("type"))) return;
        try {
            // A non-numeric expiry drops the call alert, and a null or too-long name skips it.
            long expires = Long.parseLong(data.get("expires"));
            String name = data.get("name");
            if (name != null && name.length() <= 100)
                CallAlerts.show(this, id, name, Boolean.parseBoolean(data.get("video")), expires);
        } catch (NumberFormatException ignored) {}
    }
}
