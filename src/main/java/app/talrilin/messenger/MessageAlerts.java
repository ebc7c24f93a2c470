/*
 * Posts, reposts and removes chat notifications on one high-importance channel. Every message
 * notification uses id 3001 with the chat id as its tag, so each chat holds at most one
 * notification and a newer message replaces the older one. dismiss and clear rely on that id and
 * tag pair. show filters the push data, records the last notified message per chat in PushSession
 * preferences to drop duplicates, and builds a notification whose tap opens MainActivity on that
 * chat.
 */
package app.talrilin.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.service.notification.StatusBarNotification;

import java.util.Map;

final class MessageAlerts {
    static final String CHANNEL = "talrilin-messages-v1";

    /**
     * Accepts exactly 36 characters drawn from lowercase hex digits and hyphens; null, uppercase
     * and any other length are rejected. The check guards both chat ids, which become notification
     * tags, and message ids.
     */
    static boolean valid(String value) { return value != null && value.matches("[a-f0-9-]{36}"); }

    /**
     * Safe to call repeatedly, because creating a channel with an existing id does not create a
     * second one.
     */
    static void channels(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Сообщения и фотографии", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Новые сообщения, фотографии и файлы");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void dismiss(Context context, String chat) {
        if (valid(chat)) context.getSystemService(NotificationManager.class).cancel(chat, 3001);
    }

    /**
     * Cancels every active notification with id 3001, whatever its tag, which means every chat.
     */
    static void clear(Context context) {
        for (StatusBarNotification item : context.getSystemService(NotificationManager.class).getActiveNotifications())
            if (item.getId() == 3001) context.getSystemService(NotificationManager.class).cancel(item.getTag(), 3001);
    }

    /**
     * Reposts message notifications still on screen with the current small icon, without alerting again.
     */
    static void refreshIcons(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            Notification notification = item.getNotification();
            // Skips other notification ids and ones that already use the current icon, so
            // reposting happens only once per stale notification.
            if (item.getId() != 3001 || notification.getSmallIcon() == null
                    || notification.getSmallIcon().getResId() == R.drawable.ic_notification_talrilin) continue;
            try {
                // Rebuilds from a clone so the posted notification object is not changed.
                // setOnlyAlertOnce keeps the repost silent.
                Notification.Builder rebuilt = Notification.Builder.recoverBuilder(
                        context, notification.clone())
                        .setSmallIcon(R.drawable.ic_notification_talrilin)
                        .setOnlyAlertOnce(true);
                // A notification that cannot be rebuilt is left as it is, and the loop moves on.
                manager.notify(item.getTag(), item.getId(), rebuilt.build());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Shows a message unless it was already notified or its chat is open in the foreground. */
    static synchronized void show(Context context, Map<String, String> data) {
        // Synchronized so two pushes for the same message cannot both pass the duplicate check
        // before either one writes.
        String chat = data.get("chat"), id = data.get("message"), sender = data.get("name"), kind = data.get("kind");
        // Drops the push when either id is invalid, the sender is missing or longer than 100
        // characters, or PushSession.cookie is empty.
        if (!valid(chat) || !valid(id) || sender == null || sender.length() > 100 || PushSession.cookie(context).isEmpty()) return;
        long expires;
        // A missing or non-numeric expiry drops the message.
        try { expires = Long.parseLong(data.get("expires")); } catch (Exception ignored) { return; }
        if (expires <= System.currentTimeMillis()) return;
        if (id.equals(PushSession.prefs(context).getString("last-notified-" + chat, ""))) return;
        // Recorded before the foreground check, so a message that arrives while its chat is open
        // still counts as notified and a redelivery stays silent.
        PushSession.prefs(context).edit().putString("last-notified-" + chat, id).apply();
        if (MainActivity.isViewingChat(chat)) return;

        // Only a generic label for the kind is shown; the message text itself never appears.
        String body = "image".equals(kind) ? "Фотография"
                : "video".equals(kind) ? "Видео"
                : "file".equals(kind) ? "Файл"
                : "Новое сообщение";
        channels(context);
        Intent open = new Intent(context, MainActivity.class).setAction("app.talrilin.OPEN_CHAT")
                .putExtra("chat", chat)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the chat hash as the request code gives each chat its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another chat's extra.
        PendingIntent intent = PendingIntent.getActivity(context, chat.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_talrilin).setContentTitle(sender).setContentText(body)
                .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(intent).setAutoCancel(true).setGroup("talrilin-messages").build();
        context.getSystemService(NotificationManager.class).notify(chat, 3001, notification);
    }
}
