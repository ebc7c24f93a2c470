/*
 * Keeps one ringing incoming call at a time. show stores the call in the push preferences, creates
 * the channels and posts an insistent full-screen call notification tagged with the call id. Its
 * intents open IncomingCallActivity, answer through MainActivity, or broadcast a decline to
 * CallActionReceiver. dismiss clears the stored call when it matches, cancels the notification and
 * broadcasts CALL_CLEARED so an open call screen can close. show and dismiss are synchronized on
 * the class, so replacing a call and dismissing one cannot interleave.
 */
package app.talrilin.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;

import java.util.UUID;

/**
 * The ringing alert of an incoming call: its stored state, its notification and the intents that
 * answer it.
 */
final class CallAlerts {
    static final String ACTIVE_CHANNEL = "talrilin-call-active";
    /**
     * The call id is the notification tag, so each call has its own notification under this shared
     * id.
     */
    private static final int NOTICE = 3101;

    static boolean valid(String id) { return MessageAlerts.valid(id); }

    /** The ringing channel follows the selected ringtone, since a channel's sound is fixed; its id is returned. */
    static String channels(Context context) {
        NotificationChannel ringing = new NotificationChannel(RingtoneSettings.channel(context),
                "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
        ringing.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ringing.enableVibration(true);
        ringing.setSound(RingtoneSettings.sound(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        // Creating a channel that already exists leaves its sound and importance as they were, so
        // this can run on every show.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(ringing);
        manager.createNotificationChannel(new NotificationChannel(ACTIVE_CHANNEL,
                "Текущий звонок", NotificationManager.IMPORTANCE_LOW));
        return ringing.getId();
    }

    static synchronized void show(Context context, String id, String name, boolean video, long expires) {
        // remaining is both the validity check and the notification timeout. An expiry of now +
        // 60000 rings for at most a minute, and a past expiry posts nothing.
        long remaining = expires - System.currentTimeMillis();
        if (!valid(id) || remaining <= 0) return;
        // One call rings at a time: an older stored call's alert and screen go before this one is stored.
        String stored = PushSession.prefs(context).getString("incoming", "");
        // When the same call rings again, its stored state is simply overwritten.
        if (!stored.equals(id)) dismiss(context, stored);
        // commit writes synchronously, so the stored call is in place before the notification can
        // be tapped.
        PushSession.prefs(context).edit().putString("incoming", id).putLong("incomingUntil", expires)
                .putString("incomingName", name).putBoolean("incomingVideo", video).commit();
        String channel = channels(context);
        PendingIntent screen = PendingIntent.getActivity(context, NOTICE,
                new Intent(context, IncomingCallActivity.class).putExtra("call", id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The accept intent is built here, so every show stores a fresh answer nonce and replaces
        // one from an earlier call.
        PendingIntent accept = PendingIntent.getActivity(context, NOTICE + 1, mainIntent(context, id, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getBroadcast(context, NOTICE,
                new Intent(context, CallActionReceiver.class).setAction("app.talrilin.DECLINE").putExtra("call", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification_talrilin).setContentTitle(name)
                .setContentText(video ? "Входящий видеозвонок" : "Входящий аудиозвонок")
                .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true).setContentIntent(screen).setFullScreenIntent(screen, true)
                .setTimeoutAfter(remaining)
                .addAction(new Notification.Action.Builder(null, "Отклонить", decline).build())
                .addAction(new Notification.Action.Builder(null, "Принять", accept).build()).build();
        // The ringtone repeats until the alert is answered, dismissed or times out.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Tag and id match the cancel(call, NOTICE) in dismiss.
        context.getSystemService(NotificationManager.class).notify(id, NOTICE, notification);
    }

    /** A null id dismisses whichever call is stored. The call screen closes on CALL_CLEARED. */
    static synchronized void dismiss(Context context, String id) {
        SharedPreferences prefs = PushSession.prefs(context);
        // A null id resolves to the stored call. A non-null id that differs from the stored one
        // still cancels its own notification but leaves the stored call in place.
        String stored = prefs.getString("incoming", ""), call = id == null ? stored : id;
        if (call.equals(stored))
            prefs.edit().remove("incoming").remove("incomingUntil").remove("incomingName").remove("incomingVideo").commit();
        // An id that fails validation clears at most the prefs. Nothing is cancelled or broadcast
        // for it.
        if (!valid(call)) return;
        context.getSystemService(NotificationManager.class).cancel(call, NOTICE);
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent("app.talrilin.CALL_CLEARED").setPackage(context.getPackageName())
                .putExtra("call", call));
    }

    /** Opens MainActivity with the call; an answer carries a fresh nonce for PushSession.consumeAnswer. */
    static Intent mainIntent(Context context, String call, boolean answer) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("call", call)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A plain open stores nothing. Only an answer writes a nonce, and each new one replaces
        // the last, so only the latest answer intent can be consumed.
        if (!answer) return intent;
        String nonce = UUID.randomUUID().toString();
        PushSession.prefs(context).edit().putString("answerCall", call).putString("answerNonce", nonce).commit();
        return intent.setAction("app.talrilin.ANSWER").putExtra("answerNonce", nonce);
    }
}
