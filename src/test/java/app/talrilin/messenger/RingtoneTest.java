/*
 * Tests ringtone choice through the bridge. By default "spark" is reported as not configured. A
 * built-in tone is published to MediaStore as Talrilin-pulse.wav, and custom base64 audio is
 * accepted once Android's decoder reports a duration for it. The channel of an incoming-call alert
 * then plays the custom entry, and changing the ringtone while that alert shows is refused.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Used as the tag of the call notification.
     */
    static final String CALL = "5e0c3a1d-0000-4000-8000-0000000ca111";
    final Context app = RuntimeEnvironment.getApplication();

    @Test public void builtInAndCustomRingtonesRingIncomingCallsAndRefusalsAreExplained() throws Exception {
        Host.Media media = Host.Media.install();
        MainActivity.NativeCalls bridge = Host.bridge(Host.start());
        assertEquals("{\"id\":\"spark\",\"configured\":false}", bridge.getRingtone());

        assertTrue(new JSONObject(bridge.setRingtone("pulse", null, null)).getBoolean("ok"));
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/res/raw/talrilin_pulse.wav")), media.published("Talrilin-pulse.wav"));

        byte[] tone = Files.readAllBytes(Path.of("src/main/res/raw/talrilin_warm.wav"));
        String audio = Base64.encodeToString(tone, Base64.NO_WRAP);
        // Refused while the name is "tone" and no duration is known yet for the next entry.
        assertEquals("Не удалось сохранить мелодию. Используйте MP3, WAV, M4A, OGG или AAC до 5 МБ и 60 секунд.",
                new JSONObject(bridge.setRingtone("custom", audio, "tone")).getString("error"));
        // Android's decoder tells the length of the file that MediaStore will hold next.
        Uri next = Uri.parse("content://media/external/audio/media/" + (media.rows.size() + 1));
        // Reports 1200 ms, that is 1.2 s, for the URI the Media provider will give next;
        // rows.size() + 1 because its ids count from 1.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, next), MediaMetadataRetriever.METADATA_KEY_DURATION, "1200");
        // Accepted with the upper-case extension ".WAV".
        assertTrue(new JSONObject(bridge.setRingtone("custom", audio, "Tone.WAV")).getBoolean("ok"));
        assertEquals("{\"id\":\"custom\",\"configured\":true}", bridge.getRingtone());

        CallAlerts.show(app, CALL, "Анна", false, System.currentTimeMillis() + 60_000);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String channel = shadowOf(notifications).getNotification(CALL, 3101).getChannelId();
        // The alert's channel plays the custom entry's URI.
        assertEquals(next, notifications.getNotificationChannel(channel).getSound());
        // With an incoming-call alert showing, a ringtone change is refused.
        assertEquals("Завершите входящий звонок.", new JSONObject(bridge.setRingtone("glow", null, null)).getString("error"));
    }
}
