package app.talrilin.messenger;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * The ringback tone of one outgoing call, on the voice-call stream. Used on the main thread.
 */
final class CallProgressTone {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire = () -> stop(null);
    private ToneGenerator tone;
    private String call;

    /** Replaces any tone playing; this one stops by itself after timeout ms. */
    boolean start(String id, long timeout) {
        stop(null);
        try {
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        } catch (RuntimeException unavailable) {
            return false;
        }
        call = id;
        if (!tone.startTone(ToneGenerator.TONE_SUP_RINGTONE)) { stop(null); return false; }
        handler.postDelayed(expire, timeout);
        return true;
    }

    /** Stops the tone when id is its call, or whatever call it is for when id is null. */
    void stop(String id) {
        if (tone == null || (id != null && !id.equals(call))) return;
        handler.removeCallbacks(expire);
        tone.stopTone();
        tone.release();
        tone = null;
        call = null;
    }

    /** Silences the tone while audio focus is lost; the call and its timeout stay. */
    void suspend() { if (tone != null) tone.stopTone(); }

    void resume() { if (tone != null) tone.startTone(ToneGenerator.TONE_SUP_RINGTONE); }
}
