/*
 * Tests of MainActivity's page-facing features other than files: reading phone contacts behind
 * READ_CONTACTS, sending an invite by SMS or through the share chooser, answering the WebView's
 * camera and microphone requests, handling Back, and a button that asks for notification
 * permission. Each test starts the activity through Host and acts as the page through the bridge
 * or the WebChromeClient. Permission prompts are answered by calling onRequestPermissionsResult
 * with the request code the activity was seen to use. The checks cover the evaluated script, the
 * started intent, or which PermissionRequest method ran.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * REQUEST comes back as the first argument of the page's contacts callback.
     */
    static final String REQUEST = "4d3c2b1a-0000-4000-8000-0000000c0a7c", INVITE = "Join me https://chat.example/#invite=abc";

    /** The phone's contacts, as Android's contacts provider gives them. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same single row, whatever its arguments.
         */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // MatrixCursor.addRow needs exactly one value per column, so this works only for a
            // two-column projection of name then number, the order the expected JSON shows.
            cursor.addRow(new Object[]{"Анна", "+79990000001"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * With READ_CONTACTS already granted, the contacts reach the page late and are polled for.
     * After denial, the activity asks with code 104, and a DENIED answer gives the page null plus
     * an explanation.
     */
    @Test public void contactsReachThePageWhenAllowedAndARefusalIsExplained() throws Exception {
        // "com.android.contacts" is the contacts provider's authority, so the activity's contact
        // queries land on Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MainActivity main = Host.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Host.bridge(main).requestContacts(REQUEST);
        String expected = "window.talrilinContactsResult?.(\"" + REQUEST + "\",{\"contacts\":[{\"name\":\"Анна\",\"phone\":\"+79990000001\"}]},null)";
        Host.await(() -> expected.equals(Host.js(main)));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Host.bridge(main).requestContacts(REQUEST);
        assertEquals(104, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(104, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.talrilinContactsResult?.(\"" + REQUEST + "\",null,\"Доступ к контактам не разрешён. Можно продолжить поиск по имени пользователя.\")", Host.js(main));
    }

    /**
     * "+79990000001" opens an SMS whose smsto URI has the "+" encoded as %2B and whose sms_body is
     * the invite. "89990000001", without the "+", starts nothing. A null number with false goes
     * through the chooser.
     */
    @Test public void inviteGoesBySmsOnlyToAValidNumberOrThroughTheChooser() {
        MainActivity main = Host.start();
        // Drops whatever startup launched, so the next started activity is the invite's.
        shadowOf(main).clearNextStartedActivities();
        Host.bridge(main).shareInvite("+79990000001", INVITE, true);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:%2B79990000001"), sms.getData());
        assertEquals(INVITE, sms.getStringExtra("sms_body"));
        Host.bridge(main).shareInvite("89990000001", INVITE, true);
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.bridge(main).shareInvite(null, INVITE, false);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * A camera and microphone request from chat.example: grant sets outcome[0] and deny sets
     * outcome[1], so a test can read which one the activity called.
     */
    PermissionRequest media(boolean[] outcome) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://chat.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { outcome[0] = true; }
            @Override public void deny() { outcome[1] = true; }
        };
    }

    /**
     * The first request, with both permissions granted, is granted to the page. The second, with
     * the camera denied, is denied and not granted, so one missing permission is enough to refuse.
     */
    @Test public void pageMediaIsGrantedOnlyWhenMicrophoneAndCameraAreBoth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Host.start();
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        boolean[] first = new boolean[2], second = new boolean[2];
        shadowOf(Host.web(main)).getWebChromeClient().onPermissionRequest(media(first));
        // The activity asks Android for both permissions in this order.
        assertArrayEquals(both, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(102, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(first[0]);
        shadowOf(Host.web(main)).getWebChromeClient().onPermissionRequest(media(second));
        main.onRequestPermissionsResult(102, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(second[1] && !second[0]);
    }

    /**
     * With history available, the page is asked first. "true" means the page handled Back, so no
     * goBack happens; "false" leads to exactly one goBack.
     */
    @Test public void backIsThePageFirstThenTheWebViewHistory() {
        MainActivity main = Host.start();
        WebView web = Host.web(main);
        // History is made available so that only the page's answer decides between the two
        // outcomes.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        main.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /** Android allows full-screen call alerts to a calling app. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        /**
         * With full-screen intents allowed, this check cannot be what keeps the call-access button
         * shown.
         */
        @Implementation protected boolean canUseFullScreenIntent() { return true; }
    }

    /**
     * The button is the WebView's sibling at index 0 and shows "Разрешить уведомления" until
     * notifications are allowed. A click asks with code 103. The grant is applied to the shadow
     * before the result callback, so the activity's own permission check agrees, and the button is
     * then hidden.
     */
    @Config(shadows = FullScreenAllowed.class)
    @Test public void callAccessButtonAsksForNotificationsUntilTheyAreAllowed() {
        MainActivity main = Host.start();
        Button access = (Button) ((ViewGroup) Host.web(main).getParent()).getChildAt(0);
        assertEquals(View.VISIBLE, access.getVisibility());
        assertEquals("Разрешить уведомления", access.getText().toString());
        access.performClick();
        assertEquals(103, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(103, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, access.getVisibility());
    }
}
