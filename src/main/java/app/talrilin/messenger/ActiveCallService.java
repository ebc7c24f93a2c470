/*
 * Runs as a phone-call foreground service while a call is active. Each start posts an ongoing
 * notification: tapping it reopens MainActivity, and its action starts this same service again
 * with the END action, which hands the ending to MainActivity.endActiveCall. Every path returns
 * START_NOT_STICKY.
 */
package app.talrilin.messenger;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Keeps a call in progress in the foreground, with a notification that returns to it or ends it.
 */
public class ActiveCallService extends Service {
    private static final String END = "app.talrilin.END_CALL";
    private static final int NOTICE = 3201;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Without an intent there is nothing to show, so the service stops itself.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The page ends the call, and MainActivity then stops this service.
        if (END.equals(intent.getAction())) { MainActivity.endActiveCall(); return START_NOT_STICKY; }
        // The video extra only picks the title. A missing extra means an audio call.
        boolean video = intent.getBooleanExtra("video", false);
        // Both pending intents use request code NOTICE, but one is an activity intent and one is a
        // service intent, so they stay distinct. FLAG_UPDATE_CURRENT refreshes an existing one in
        // place.
        PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent end = PendingIntent.getService(this, NOTICE,
                new Intent(this, ActiveCallService.class).setAction(END),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(this, CallAlerts.ACTIVE_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_talrilin)
                .setContentTitle(video ? "Talrilin — видеозвонок" : "Talrilin — звонок")
                .setContentText("Идёт звонок").setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Завершить", end).build()).build();
        // The notification id is NOTICE, so a repeated start replaces the same notification
        // instead of adding another.
        startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        return START_NOT_STICKY;
    }
}
