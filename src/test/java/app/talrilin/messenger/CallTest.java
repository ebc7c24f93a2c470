/*
 * Robolectric tests for incoming calls, from push to page. A stub server plays the backend, pushes
 * go straight into TalrilinMessagingService, and the full-screen intent of the posted alert is
 * launched to get the call screen. The tests cover accepting, declining from the notification and
 * from the screen, an older ringing call being replaced, a call-ended push, bad or past expiry
 * times, and calls raised by the page itself. Each alert is looked up by its call id tag and id
 * 3101.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * OTHER differs from CALL only in its digits, which gives a second call id in the same form.
     */
    static final String CALL = "5e0c3a1d-0000-4000-8000-0000000ca111", OTHER = CALL.replace('1', '2'), FROM = "7a0b1c2d-0000-4000-8000-00000000f00d";
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    StubServer server;
    TalrilinMessagingService service;

    @Before public void setUp() throws Exception {
        Path folder = Files.createTempDirectory("stub");
        Files.createDirectories(folder.resolve("api/avatars"));
        // The notification icon is served as the caller's avatar, so the call screen has a photo
        // to load.
        Files.copy(Path.of("src/main/res/drawable/ic_notification_talrilin.png"), folder.resolve("api/avatars/" + FROM));
        server = Host.server(folder);
        service = Robolectric.buildService(TalrilinMessagingService.class).create().get();
        // Saving a cookie gives the requests made to the stub server a session.
        PushSession.saveCookie(app, "session=abc");
    }

    @After public void tearDown() { server.stop(); }

    RemoteMessage incoming(String call, String expires) {
        return PushTest.push("type", "incoming-call", "call", call, "name", "Анна Петрова", "video", "true", "expires", expires);
    }

    /** The server holds the call, its push arrives, and Android opens the full-screen intent. */
    IncomingCallView ring(String call) throws Exception {
        Host.post("https://chat.example/api/calls", "{\"id\":\"" + call + "\",\"from\":\"" + FROM + "\"}");
        // An expiry a minute ahead keeps the alert inside its timeout.
        service.onMessageReceived(incoming(call, String.valueOf(System.currentTimeMillis() + 60_000)));
        Notification alert = shadowOf(notifications).getNotification(call, 3101);
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(alert.fullScreenIntent).getSavedIntent()).setup().get();
        return (IncomingCallView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads the private photo field of a portrait view by reflection. A missing field fails the
     * test.
     */
    static Object photo(View portrait) {
        try {
            Field photo = portrait.getClass().getDeclaredField("photo");
            photo.setAccessible(true);
            return photo.get(portrait);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    @Test public void incomingCallShowsTheCallerAndAcceptResumesItInThePage() throws Exception {
        IncomingCallView panel = ring(CALL);
        assertEquals("Анна Петрова", ((TextView) panel.getChildAt(2)).getText().toString());
        // The avatar loads asynchronously, so the test waits until the portrait holds a photo.
        Host.await(() -> photo(panel.getChildAt(1)) != null);

        panel.accept.performClick();
        IncomingCallActivity screen = (IncomingCallActivity) panel.getContext();
        assertTrue(screen.isFinishing());
        // Accepting finishes the screen. The MainActivity it started is then launched from the
        // recorded intent.
        MainActivity main = Host.start(shadowOf(screen).getNextStartedActivity());
        assertEquals(0f, Host.web(main).getAlpha(), 0);
        Host.bridge(main).onWebReady();
        // Only after onWebReady is the call handed to the page, with true for an answer.
        assertEquals("window.resumeIncomingCall?.(\"" + CALL + "\",true)", Host.js(main));
    }

    @Test public void declineReachesTheServerAndEndedOrMalformedCallsCloseOrPostNothing() throws Exception {
        IncomingCallView older = ring(OTHER), panel = ring(CALL);
        // Ringing CALL removed OTHER's alert, because only one call rings at a time.
        assertNull(shadowOf(notifications).getNotification(OTHER, 3101));
        // actions[0] is the decline action, which is added before accept.
        shadowOf(notifications).getNotification(CALL, 3101).actions[0].actionIntent.send();
        Host.await(() -> server.received.contains("/api/calls/decline {\"call\":\"" + CALL + "\"}"));
        // Both screens close: the older one when it was replaced, the current one on decline.
        assertTrue(((IncomingCallActivity) older.getContext()).isFinishing());
        assertTrue(((IncomingCallActivity) panel.getContext()).isFinishing());
        assertEquals(0, shadowOf(notifications).size());

        IncomingCallView second = ring(OTHER);
        second.decline.performClick();
        assertTrue(((IncomingCallActivity) second.getContext()).isFinishing());
        Host.await(() -> server.received.contains("/api/calls/decline {\"call\":\"" + OTHER + "\"}"));
        second = ring(OTHER);
        service.onMessageReceived(PushTest.push("type", "call-ended", "call", OTHER));
        // The call-ended push closes the screen only once the main looper has delivered
        // CALL_CLEARED.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IncomingCallActivity) second.getContext()).isFinishing());
        assertEquals("", PushSession.prefs(app).getString("incoming", ""));

        // A non-numeric expiry and one already past both post nothing.
        service.onMessageReceived(incoming(CALL, "soon"));
        service.onMessageReceived(incoming(CALL, String.valueOf(System.currentTimeMillis() - 1)));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void pageRaisedCallIsAlertedClearedAndGivenToThePage() {
        // A plain, non-answer intent carries the call, which the page reads back with answer
        // false.
        MainActivity main = Host.start(CallAlerts.mainIntent(app, CALL, false));
        MainActivity.NativeCalls bridge = Host.bridge(main);
        assertEquals("{\"id\":\"" + CALL + "\",\"answer\":false}", bridge.getLaunchCall());
        // The page can raise an alert itself; video false selects the audio text.
        bridge.notifyIncomingCall("{\"id\":\"" + OTHER + "\",\"name\":\"Анна\",\"video\":false}");
        assertEquals("Входящий аудиозвонок", shadowOf(notifications).getNotification(OTHER, 3101).extras.getString(Notification.EXTRA_TEXT));
        bridge.clearIncomingCall(OTHER);
        assertEquals(0, shadowOf(notifications).size());
        bridge.onCallScreenReady(CALL);
        // The WebView becomes visible once the page reports the call screen ready.
        assertEquals(1f, Host.web(main).getAlpha(), 0);
    }
}
