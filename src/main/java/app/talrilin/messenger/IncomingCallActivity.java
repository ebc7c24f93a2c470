/*
 * Shows a lock-screen incoming-call panel for the call id in the launching intent, but only while
 * shared preferences still name that call as incoming and its deadline has not passed. Accept
 * starts the intent from CallAlerts.mainIntent and Decline broadcasts to CallActionReceiver, and
 * both then finish the activity. A CALL_CLEARED broadcast for the same id or the deadline timer
 * also closes the panel. Meanwhile one background thread fetches the call details and the caller's
 * avatar, and hands the bitmap to the UI thread only if the call and session cookie are unchanged.
 */
package app.talrilin.messenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class IncomingCallActivity extends Activity {
	private final Handler uiHandler = new Handler();
	private final ExecutorService callerThread = Executors.newSingleThreadExecutor();
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the UI thread to
	 * disconnect and unblock a pending read.
	 */
	private volatile HttpsURLConnection photoConnection;
	private String call;
	private IncomingCallView panel;
	/**
	 * Set once a choice is made, so a second tap or a late photo delivery is ignored.
	 */
	private boolean handled;
	private final BroadcastReceiver finish = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other call ids are ignored, so clearing a different call leaves this
			// panel up.
			if (call.equals(intent.getStringExtra("call"))) finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowWhenLocked(true);
		setTurnScreenOn(true);
		call = getIntent().getStringExtra("call");
		// A malformed id, or one no longer stored under "incoming" (e.g. an older alert after a
		// newer call), closes at once.
		if (!CallAlerts.valid(call)
				|| !call.equals(PushSession.prefs(this).getString("incoming", ""))) {
			finish();
			return;
		}
		// For example, an incomingUntil 30000 ms ahead of now gives a 30 s auto-dismiss timer,
		// while zero or less means the call has expired.
		long remaining = PushSession.prefs(this).getLong("incomingUntil", 0L)
				- System.currentTimeMillis();
		if (remaining <= 0L) {
			CallAlerts.dismiss(this, call);
			finish();
			return;
		}
		// From API 33 a runtime receiver must state whether it is exported, and NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(finish, new IntentFilter(
							"app.talrilin.CALL_CLEARED"),
					Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(finish, new IntentFilter(
				"app.talrilin.CALL_CLEARED"));
		// Draw edge-to-edge behind transparent system bars
		getWindow().setDecorFitsSystemWindows(false);
		getWindow().setStatusBarColor(0);
		getWindow().setNavigationBarColor(0);
		getWindow().setNavigationBarContrastEnforced(false);
		getWindow().getDecorView();
		WindowInsetsController insetsController = getWindow().getInsetsController();
		if (insetsController != null) {
			insetsController.setSystemBarsAppearance(0,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
		}
		panel = new IncomingCallView(this,
				PushSession.prefs(this).getString("incomingName",
						"\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a"),
				PushSession.prefs(this).getBoolean("incomingVideo", false),
				() -> act(true), () -> act(false));
		// Padding by system-bar and cutout insets keeps the controls clear of them in the
		// edge-to-edge layout.
		panel.setOnApplyWindowInsetsListener((view, insets) -> {
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});
		setContentView(panel);
		panel.requestApplyInsets();
		uiHandler.postDelayed(() -> {
			CallAlerts.dismiss(this, call);
			finish();
		}, remaining);
		callerThread.execute(this::loadCaller);
	}

	/**
	 * Repeats the onCreate checks when an action runs, since the stored call may have been
	 * replaced or may have expired while shown.
	 */
	private boolean current() {
		return CallAlerts.valid(call) && call.equals(
				PushSession.prefs(this).getString("incoming", ""))
				&& PushSession.prefs(this).getLong("incomingUntil", 0L)
				> System.currentTimeMillis();
	}

	private void act(boolean accept) {
		if (handled || isFinishing()) return;
		if (!current()) {
			finish();
			return;
		}
		handled = true;
		// Disables the buttons so nothing else fires before finish takes effect.
		panel.setActionsEnabled(false);
		if (accept) startActivity(CallAlerts.mainIntent(this, call, true));
		else sendBroadcast(new Intent(this, CallActionReceiver.class)
				.setAction("app.talrilin.DECLINE")
				.putExtra("call", call));
		finish();
	}

	private void loadCaller() {
		// Captured first so later comparisons detect a session change during the network calls.
		final String token = PushSession.cookie(this);
		try {
			final JSONObject incoming = PushSession.request(this,
					"/api/calls/incoming?call=" + call, "GET", null)
					.optJSONObject("call");
			// With no call on the server, the alert is dismissed only if the session still
			// matches, so a reply from an old session cannot clear it.
			if (incoming == null) {
				runOnUiThread(() -> {
					if (!isDestroyed() && token.equals(
							PushSession.cookie(this))) {
						CallAlerts.dismiss(this, call);
						finish();
					}
				});
				return;
			}
			String from = incoming.optString("from");
			if (!call.equals(incoming.optString("id"))
					|| !CallAlerts.valid(from)
					|| token.isEmpty()
					|| !token.equals(PushSession.cookie(this))
					|| Thread.currentThread().isInterrupted()) return;
			HttpsURLConnection connection = openAvatar(from);
			// Published so onDestroy can disconnect it.
			photoConnection = connection;
			try {
				connection.setConnectTimeout(4000);
				connection.setReadTimeout(4000);
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("Cookie", token);
				// Rejects any status other than 200 and any declared length above 2097152 bytes,
				// while an unknown length of -1 passes and is capped in the loop.
				if (connection.getResponseCode() != 200
						|| connection.getContentLengthLong() > 2_097_152L)
					return;
				byte[] data;
				try (InputStream in = connection.getInputStream();
					 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						// Caps the bytes actually read: with 2097000 already buffered, a full
						// 8192-byte read would pass the limit and end the fetch.
						if (Thread.currentThread().isInterrupted()
								|| out.size() + n > 2_097_152) return;
						out.write(buffer, 0, n);
					}
					data = out.toByteArray();
				}
				// Check dimensions before decoding the full bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// A bounds-only decode fills the dimensions without allocating pixels, and
				// unreadable data leaves them nonpositive.
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (options.outWidth <= 0 || options.outHeight <= 0
						|| options.outWidth > 1024 || options.outHeight > 1024)
					return;
				Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The state is rechecked on the UI thread, and the bitmap is recycled if the panel
				// can no longer show it.
				if (photo != null) runOnUiThread(() -> {
					if (isDestroyed() || isFinishing() || handled || !current()
							|| !token.equals(PushSession.cookie(this))) {
						photo.recycle();
						return;
					}
					panel.setPhoto(photo);
				});
			} finally {
				// Runs on every early return too.
				connection.disconnect();
				photoConnection = null;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only opens the connection, and loadCaller sets its timeouts and cookie.
	 */
	HttpsURLConnection openAvatar(String from) throws Exception {
		return (HttpsURLConnection) new URL(
				"https://messenger.example/api/avatars/" + from).openConnection();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String next = intent.getStringExtra("call");
		// A repeated id keeps the current panel, while a new id recreates the activity so onCreate
		// validates it.
		if (!Objects.equals(call, next)) {
			setIntent(intent);
			recreate();
		}
	}

	@Override
	protected void onDestroy() {
		uiHandler.removeCallbacksAndMessages(null);
		callerThread.shutdownNow();
		HttpsURLConnection connection = photoConnection;
		if (connection != null) connection.disconnect();
		// Unregistering throws when onCreate finished before registering the receiver.
		try {
			unregisterReceiver(finish);
		} catch (IllegalArgumentException ignored) {
		}
		super.onDestroy();
	}
}
