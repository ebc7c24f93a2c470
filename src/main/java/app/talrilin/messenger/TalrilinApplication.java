/*
 * On each process start, sets up both notification channels, reposts message notifications that
 * still use an old icon, and initializes Firebase from options set in code when no Firebase app
 * exists yet.
 */
package app.talrilin.messenger;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class TalrilinApplication extends Application {
    @Override public void onCreate() {
        super.onCreate(); CallAlerts.channels(this); MessageAlerts.channels(this);
        // A failed icon refresh is ignored so it cannot stop the app from starting.
        try { MessageAlerts.refreshIcons(this); } catch (RuntimeException ignored) {}
        if (!"YOUR_FIREBASE_APP_ID".isEmpty() && FirebaseApp.getApps(this).isEmpty())
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_FIREBASE_SENDER_ID").build());
    }
}
