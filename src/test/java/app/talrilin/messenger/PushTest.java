/*
 * Tests how TalrilinMessagingService handles push tokens and message pushes against the stub
 * server on port 443. A new token is registered with the session cookie, and a message push is
 * notified once per message id and reported as delivered. Tapping the notification opens the chat,
 * a visible chat silences its alerts, and pushes that are expired, lack a sender, or arrive
 * without a session show nothing. Each test gets a fresh server and a created service. The session
 * comes either from the page through syncSession or from PushSession.saveCookie directly.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * CHAT is the tag of the chat's notification; MESSAGE.replace('e', 'f') gives a different
     * message id in the same chat.
     */
    static final String CHAT = "0a1b2c3d-0000-4000-8000-00000000c4a7", MESSAGE = "0a1b2c3d-0000-4000-8000-0000000000e1";
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    StubServer server;
    TalrilinMessagingService service;

    /**
     * A fresh folder each time; tearDown stops the server so the next test can bind port 443
     * again.
     */
    @Before public void setUp() throws Exception {
        server = Host.server(Files.createTempDirectory("stub"));
        service = Robolectric.buildService(TalrilinMessagingService.class).create().get();
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static RemoteMessage push(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data);
    }

    /**
     * An image message from "Анна"; expires is in epoch milliseconds.
     */
    RemoteMessage message(String id, long expires) {
        return push("type", "message", "chat", CHAT, "message", id, "name", "Анна", "kind", "image", "expires", String.valueOf(expires));
    }

    /**
     * syncSession passes the cookie the page holds for chat.example to the push side, and the new
     * token is then posted to /api/push/register, which arrives late and is polled for.
     * clearSession leaves an empty saved cookie and removes shown notifications.
     */
    @Test public void tokenRegistersWithThePageSessionAndClearSessionForgetsIt() throws Exception {
        MainActivity activity = Host.start();
        CookieManager.getInstance().setCookie("https://chat.example", "session=abc");
        Host.bridge(activity).syncSession();
        service.onNewToken("token-1");
        Host.await(() -> server.received.contains("/api/push/register {\"token\":\"token-1\"}"));

        service.onMessageReceived(message(MESSAGE, System.currentTimeMillis() + 60_000));
        assertEquals(1, shadowOf(notifications).size());
        Host.bridge(activity).clearSession();
        assertEquals("", PushSession.cookie(app));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * The notification is tagged with the chat id and id 3001, and its text for kind "image" is
     * "Фотография". The delivery report is checked without polling, so it is recorded by the time
     * onMessageReceived returns. A repeated id is not notified again, while a new id is. Its tap
     * intent opens the chat once the page reports ready, which also clears the notification.
     */
    @Test public void messagePushNotifiesOnceReportsDeliveryAndOpensTheChat() throws Exception {
        PushSession.saveCookie(app, "session=abc");
        service.onMessageReceived(message(MESSAGE, System.currentTimeMillis() + 60_000));
        Notification shown = shadowOf(notifications).getNotification(CHAT, 3001);
        assertEquals(R.drawable.ic_notification_talrilin, shown.getSmallIcon().getResId());
        assertEquals("Фотография", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(server.received.contains("/api/messages/delivered {\"chat\":\"" + CHAT + "\",\"message\":\"" + MESSAGE + "\"}"));

        notifications.cancelAll();
        service.onMessageReceived(message(MESSAGE, System.currentTimeMillis() + 60_000));
        assertEquals("the same message is not notified twice", 0, shadowOf(notifications).size());

        service.onMessageReceived(message(MESSAGE.replace('e', 'f'), System.currentTimeMillis() + 60_000));
        MainActivity activity = Host.start(shadowOf(shadowOf(notifications).getNotification(CHAT, 3001).contentIntent).getSavedIntent());
        Host.bridge(activity).onWebReady();
        assertEquals("window.openTalrilinChat?.(\"" + CHAT + "\")", Host.js(activity));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Marking the chat visible removes its shown notification, and a later message for that chat
     * shows none.
     */
    @Test public void visibleChatSuppressesItsAlerts() {
        PushSession.saveCookie(app, "session=abc");
        service.onMessageReceived(message(MESSAGE, System.currentTimeMillis() + 60_000));
        MainActivity activity = Host.start();
        Host.bridge(activity).setVisibleChat(CHAT);
        assertEquals(0, shadowOf(notifications).size());
        service.onMessageReceived(message(MESSAGE.replace('e', 'f'), System.currentTimeMillis() + 60_000));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * In turn: no session saved yet, an expiry 1 ms in the past, and a push without name or kind.
     * None of the three shows a notification.
     */
    @Test public void pushWithoutSenderExpiredOrWithoutSessionPostsNothing() {
        service.onMessageReceived(message(MESSAGE, System.currentTimeMillis() + 60_000));
        PushSession.saveCookie(app, "session=abc");
        service.onMessageReceived(message(MESSAGE, System.currentTimeMillis() - 1));
        service.onMessageReceived(push("type", "message", "chat", CHAT, "message", MESSAGE, "expires", String.valueOf(System.currentTimeMillis() + 60_000)));
        assertEquals(0, shadowOf(notifications).size());
    }
}
