/*
 * Checks that starting the app prepares everything the web shell needs. First it checks what the
 * application creates at start: the message, active-call and ringtone notification channels, and a
 * Firebase app. It then starts MainActivity through Host, checks the first URL the WebView loads
 * and the bridge object it exposes, and asks the WebView client which requests it answers locally.
 * Finally it forces a load error and checks that the retry button reloads the chat and removes the
 * error view.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startLoadsTheShellWithTheBridgeAndRetriesAfterAnError() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(MessageAlerts.CHANNEL));
        assertNotNull(manager.getNotificationChannel(CallAlerts.ACTIVE_CHANNEL));
        assertNotNull(manager.getNotificationChannel(RingtoneSettings.channel(RuntimeEnvironment.getApplication())));
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());

        // Everything below depends on the activity and its WebView, which come from Host.
        MainActivity activity = Host.start();
        WebView web = Host.web(activity);
        assertEquals("https://chat.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("TalrilinNative") instanceof MainActivity.NativeCalls);
        // The client itself answers the root page with HTML that contains the
        // TalrilinNative.onWebReady() call.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request("https://chat.example/", true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("TalrilinNative.onWebReady()"));
        // A null response lets the WebView fetch the request itself, both for an asset the client
        // doesn't have and for a foreign host.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request("https://chat.example/missing.js", false)));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request("https://other.example/", true)));

        // Loading about:blank changes the last loaded URL, so the check after the click proves
        // that the retry loaded the chat again.
        web.loadUrl("about:blank");
        // The error argument is null, so the client's error handling must not read it.
        shadowOf(web).getWebViewClient().onReceivedError(web, Host.request("https://chat.example/", true), null);
        // The WebView sits at index 1 of its parent, and the error view is added after it at index
        // 2; its second child is the button.
        ViewGroup box = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(2);
        Button retry = (Button) box.getChildAt(1);
        assertEquals("Повторить", retry.getText().toString());
        retry.performClick();
        assertEquals("https://chat.example", shadowOf(web).getLastLoadedUrl());
        // Two children again means the error view was removed, not just hidden.
        assertEquals(2, ((ViewGroup) web.getParent()).getChildCount());
    }
}
