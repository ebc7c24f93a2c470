/*
 * Robolectric tests for the call bridge of MainActivity. They cover entering and leaving a call
 * (audio mode, speaker choice, route names, ActiveCallService and its end action), a ringback tone
 * that only plays during a call, and screen sharing through the consent result and
 * ScreenShareService. Each test starts MainActivity through Host, drives it via Host.bridge and
 * checks the page callbacks through Host.js. Started and stopped services are read in order from
 * the shadow application's queues.
 */
package app.talrilin.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallTest {
    static final String CALL = "5e0c3a1d-0000-4000-8000-0000000ca111", SHARE = "9d8c7b6a-0000-4000-8000-0000000005ae";
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * Drains the started-service queue until an intent for the given class appears. Intents for
     * other services before it are discarded, and finding none fails the test.
     */
    Intent nextService(Class<?> type) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        throw new AssertionError("not started: " + type);
    }

    @Test public void activeCallHasAudioAForegroundNoticeAndAnEndActionThatReachesThePage() throws Exception {
        // Offering both an earpiece and a speaker shows which one a video call picks.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        MainActivity main = Host.start();
        MainActivity.NativeCalls bridge = Host.bridge(main);
        assertTrue(bridge.isForeground());
        bridge.setCallActive(true, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("video prefers the speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        JSONArray routes = new JSONArray(bridge.getCallAudioRoutes());
        assertEquals("Телефон", routes.getJSONObject(0).getString("name"));
        assertEquals("Громкая связь", routes.getJSONObject(1).getString("name"));

        // Robolectric only records service starts, so the service is built and started by hand
        // with the intent MainActivity queued.
        ActiveCallService service = Robolectric.buildService(ActiveCallService.class, nextService(ActiveCallService.class)).create().startCommand(0, 1).get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals("Talrilin — видеозвонок", notice.extras.getString(Notification.EXTRA_TITLE));
        // Feeds the first notification action, the END intent, back into the service, as a tap
        // would.
        service.onStartCommand(shadowOf(notice.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertEquals("window.endTalrilinCall?.()", Host.js(main));

        bridge.setCallActive(false, false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Leaving a call stops ScreenShareService and then ActiveCallService, in that order.
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("ScreenShareService"));
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("ActiveCallService"));
        // Losing window focus is enough for isForeground to turn false.
        main.onWindowFocusChanged(false);
        assertFalse(bridge.isForeground());
    }

    @Test public void outgoingToneStartsOnlyDuringACall() {
        MainActivity main = Host.start();
        MainActivity.NativeCalls bridge = Host.bridge(main);
        bridge.startOutgoingCallTone(CALL, 30_000);
        // Without an active call the tone is refused and the page is told false.
        assertEquals("window.talrilinOutgoingToneResult?.(\"" + CALL + "\",false)", Host.js(main));
        bridge.setCallActive(true, false);
        bridge.startOutgoingCallTone(CALL, 30_000);
        assertEquals("window.talrilinOutgoingToneResult?.(\"" + CALL + "\",true)", Host.js(main));
        // The same request during a call reaches the tone generator.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    /** What Android's capture consent hands back: a projection token. */
    static final class Projection extends IMediaProjection.Stub {
        /**
         * A minimal binder: only canProjectVideo and isValid return true, and the other calls do
         * nothing or return defaults.
         */
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int id) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) {}
    }

    @Test public void screenShareAsksForConsentAndReportsTheServiceResult() {
        MainActivity main = Host.start();
        MainActivity.NativeCalls bridge = Host.bridge(main);
        bridge.setCallActive(true, false);
        bridge.startScreenShare(SHARE);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // RESULT_OK with a projection in EXTRA_MEDIA_PROJECTION stands in for the user's consent.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection()));
        // The success result is checked only after the share service has run its start command.
        Robolectric.buildService(ScreenShareService.class, nextService(ScreenShareService.class)).create().startCommand(0, 1);
        assertEquals("window.talrilinScreenResult?.(\"" + SHARE + "\",true,\"\")", Host.js(main));
        // Stopping by the same share id stops the service.
        bridge.stopScreenShare(SHARE);
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("ScreenShareService"));

        bridge.startScreenShare(SHARE);
        // A cancelled consent with no data reports false and a message to the page.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.talrilinScreenResult?.(\"" + SHARE + "\",false,\"Показ экрана отменён.\")", Host.js(main));
    }
}
