/*
 * Handles two broadcasts: the app-replaced event starts the relaunch flow, and the install result
 * action goes to AppUpdates.result when it carries no package name or this app's own name.
 */
package app.talrilin.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class UpdateResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            UpdateRelaunch.completed(context);
            return;
        }
        if (!"app.talrilin.UPDATE_RESULT".equals(intent.getAction())) return;
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        if (packageName == null || context.getPackageName().equals(packageName))
            AppUpdates.result(context, intent);
    }
}
