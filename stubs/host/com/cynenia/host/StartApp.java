/*
 * The start: what Android does when the user taps the launcher icon, under Robolectric. It starts the
 * stub server, does the host's part (Host), launches the launcher activity the manifest declares,
 * follows the activities the app starts, and prints what the screen shows.
 */
package com.cynenia.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        System.out.println("Stub server: " + host.server.url());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity screen = start(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        System.out.println(Host.describe(screen));
        Intent next;
        while (host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000)) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next.getComponent() == null) {
                break;
            }
            screen = start(next);
            host.waitFor(() -> false, 500);
            System.out.println(Host.describe(screen));
        }
        host.close();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }
}
