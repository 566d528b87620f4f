/*
 * Test helper that registers fake launcher apps with Robolectric's package manager so the app's
 * launcher query finds them. Each label becomes a package, an application icon and a Main activity
 * with a MAIN/LAUNCHER intent filter. packageOf and activityOf rebuild the same names, so tests
 * can predict the component names the app should send.
 */
package com.privilia.notificationtaskbar;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The device's part: other launcher apps installed in Robolectric's package manager. */
final class Device {
    private Device() {
    }

    /** Installs one launcher app per label, package com.example.label, activity .Main. */
    static void installLauncherApps(String... labels) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The colour is raised by 0x001F0F00 before each use, so the first app's icon is
        // 0xFF5275CC and the next one 0xFF7184CC.
        int color = 0xFF3366CC;
        for (String label : labels) {
            String pkg = packageOf(label);
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = label;
            pm.installPackage(info);
            pm.setApplicationIcon(pkg, new ColorDrawable(color += 0x001F0F00));
            ComponentName main = new ComponentName(pkg, activityOf(label));
            // The label is set on the activity as well as on the application, so a lookup through
            // either one gives the label.
            pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    static String packageOf(String label) {
        // For example, "App A" becomes com.example.app_a and "AppA" becomes com.example.appa, and
        // activityOf adds ".Main" to either.
        return "com.example." + label.toLowerCase().replace(' ', '_');
    }

    static String activityOf(String label) {
        return packageOf(label) + ".Main";
    }
}
