/*
 * Reacts to a broadcast by rebuilding the saved taskbar from preferences and starting
 * TaskbarService with it. Saved slots hold app labels, so each is matched against the labels of
 * all launcher activities to recover the package and activity names the service needs. The column
 * count, color settings and the two name lists travel as intent extras. The service starts only
 * when the enabled and autostart flags are both set and at least one saved label still resolves.
 */
package com.privilia.notificationtaskbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class Autostart extends BroadcastReceiver {
    private SharedPreferences sharedPreferences;
    private ArrayList<ResolveInfo> pkgAppsList;
    private int numColumns;
    private ArrayList<String> packageNames;
    private ArrayList<String> activityNames;
    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        pkgAppsList = new ArrayList<>();
        pkgAppsList.addAll(context.getPackageManager().queryIntentActivities(mainIntent, 0));
        // Both flags default to false here, so with no saved settings nothing is started.
        boolean enabled = sharedPreferences.getBoolean("enabled", false);
        boolean autostart = sharedPreferences.getBoolean("autostart", false);
        boolean customcolor = sharedPreferences.getBoolean("customcolor", false);
        int customcolorvalue = sharedPreferences.getInt("customcolorvalue", Color.BLACK);
        // The column count is stored as a string preference; it fixes how many slots are read,
        // numColumns*4.
        numColumns = Integer.parseInt(sharedPreferences.getString("numcolumns", "5"));
        packageNames = new ArrayList<>();
        activityNames = new ArrayList<>();
        Intent serviceintent = new Intent(context, TaskbarService.class);
        loadAppsFromPreferences(context.getPackageManager());
        serviceintent.putStringArrayListExtra("packagenames", packageNames);
        serviceintent.putStringArrayListExtra("activitynames", activityNames);
        serviceintent.putExtra("customcolor", customcolor);
        serviceintent.putExtra("customcolorvalue", customcolorvalue);
        serviceintent.putExtra("numcolumns", numColumns);
        if (enabled && autostart && !packageNames.isEmpty()){
            // From Android O a start from the background goes through startForegroundService,
            // which the service answers with startForeground.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(serviceintent);
            }else {
                context.startService(serviceintent);
            }
        }
        Log.i("Autostart", "started");
    }
    private void loadAppsFromPreferences(PackageManager packageManager){
        // Reads app1 up to app(numColumns*4), e.g. app1 to app20 for 5 columns; empty or unmatched
        // slots are skipped, so the name lists keep slot order without gaps.
        for(int i = 0; i < numColumns*4; i++){
            String appName = sharedPreferences.getString("app"+(i+1), "");
            int nameindex = nameindex(appName, packageManager);
            if (!appName.equals("") && nameindex != -1){
                packageNames.add(pkgAppsList.get(nameindex).activityInfo.applicationInfo.packageName);
                activityNames.add(pkgAppsList.get(nameindex).activityInfo.name);
            }
        }
    }
    private int nameindex(String name, PackageManager packageManager){
        // Returns the first launcher activity whose label equals name, so of two apps sharing a
        // label only the first in query order can be restored; -1 when none matches.
        for (int i = 0; i < pkgAppsList.size(); i++){
            String n = pkgAppsList.get(i).loadLabel(packageManager).toString();
            if (n.equals(name)){
                return i;
            }
        }
        return -1;
    }
}
