/*
 * Reacts once to the app being replaced by an update. It saves a handled marker, posts a
 * notification that opens the app, and tries to launch MainActivity straight away. opened() saves
 * the same marker and removes the notification, so a later replace event with the marker already
 * stored does nothing.
 */
package app.talrilin.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

final class UpdateRelaunch {
    private static final String CHANNEL = "talrilin-updates";
    private static final int NOTICE = 2001;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("update-relaunch", Context.MODE_PRIVATE);
    }

    /**
     * Returns early once the stored marker is 47 or higher. The marker is saved before anything is
     * shown, and a failed write is only logged.
     */
    static synchronized void completed(Context context) {
        SharedPreferences state = prefs(context);
        if (state.getInt("handled-version", 0) >= 47) return;
        if (!state.edit().putInt("handled-version", 47).commit())
            Log.w("TalrilinUpdates", "Could not persist update relaunch state");
        Intent launch = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(context, NOTICE, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(NOTICE, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("«Talrilin» обновлена до 0.3.38")
                    .setContentText("Открыть приложение")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } catch (RuntimeException e) {
            Log.w("TalrilinUpdates", "Update notification unavailable", e);
        }
        try {
            // Android may block activity starts from the background, and the notification above
            // remains as the way back in.
            context.startActivity(launch);
        } catch (RuntimeException e) {
            Log.w("TalrilinUpdates", "Android did not allow update relaunch", e);
        }
    }

    static synchronized void opened(Context context) {
        // apply writes the marker asynchronously, so later replace events skip the notice.
        prefs(context).edit().putInt("handled-version", 47).apply();
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(NOTICE);
        } catch (RuntimeException ignored) {}
    }
}
