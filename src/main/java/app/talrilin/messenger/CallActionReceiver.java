package app.talrilin.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * Declines an incoming call from its notification or its call screen.
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String call = intent.getStringExtra("call");
        if (!"app.talrilin.DECLINE".equals(intent.getAction()) || !CallAlerts.valid(call)) return;
        CallAlerts.dismiss(context, call);
        // The server is told off the main thread; goAsync keeps the receiver alive until then.
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                PushSession.request(app, "/api/calls/decline", "POST", new JSONObject().put("call", call));
            } catch (Exception error) {
                Log.w("Talrilin", "Decline not delivered", error);
            } finally {
                pending.finish();
            }
        }).start();
    }
}
