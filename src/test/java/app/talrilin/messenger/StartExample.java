package app.talrilin.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as the host: the application from the manifest,
 * then the activity that the launcher intent resolves to; prints what the started app shows.
 * Run: mvn -q test -Dtest=StartExample (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher activity: " + type.getName());
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("TalrilinNative bridge: " + (shadowOf(web).getJavascriptInterface("TalrilinNative") != null ? "present" : "missing"));
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
    }
}
