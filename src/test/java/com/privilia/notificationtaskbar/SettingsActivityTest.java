/*
 * End-to-end check that settings changes reach both the editor and the service. Fourteen launcher
 * apps fill fourteen slots, and the editor opens the settings screen through its menu item. The
 * test sets three columns and a custom colour there, then restarts the editor and pauses it. The
 * editor is expected to show three columns and keep twelve taskbar apps, sending the last two back
 * to the app grid. The service intent is expected to carry the new values.
 */
package com.privilia.notificationtaskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void fewerColumnsAndACustomColourReachTheEditorAndTheService() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor slots = PreferenceManager.getDefaultSharedPreferences(app).edit();
        String[] labels = new String[14];
        for (int i = 0; i < labels.length; i++) {
            // The labels run from AppA to AppN, and slots app1 to app14 hold them in that order.
            labels[i] = "App" + (char) ('A' + i);
            slots.putString("app" + (i + 1), labels[i]);
        }
        slots.commit();
        Device.installLauncherApps(labels);
        ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class).setup();
        // All fourteen fit with the default five columns.
        assertEquals(14, MainActivityTest.shown(editor.get(), R.id.taskbargrid).size());

        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent open = shadowOf(editor.get()).getNextStartedActivity();
        // The editor is paused and stopped before the settings activity is built, as it would be
        // when the user leaves it; restart().resume() later brings it back.
        editor.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("numcolumns")).setValue("3");
        // The click toggles customcolor, and the final assertions expect it to end up true.
        screen.findPreference("customcolor").performClick();
        ((ColorPreferenceCompat) screen.findPreference("customcolorvalue")).onColorSelected(0, 0xFFAA5500);
        settings.finish();

        shadowOf(app).clearStartedServices();
        editor.restart().resume();
        MainActivityTest.settle();
        assertEquals(3, ((GridView) editor.get().findViewById(R.id.grid)).getNumColumns());
        // Three columns leave room for twelve, so labels[12] and labels[13] (AppM and AppN) return
        // to the app grid ahead of this app.
        assertEquals(12, MainActivityTest.shown(editor.get(), R.id.taskbargrid).size());
        assertEquals(Arrays.asList(labels[12], labels[13], "Notification Taskbar"),
                MainActivityTest.shown(editor.get(), R.id.grid));
        editor.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(3, started.getIntExtra("numcolumns", 0));
        assertTrue(started.getBooleanExtra("customcolor", false));
        assertEquals(0xFFAA5500, started.getIntExtra("customcolorvalue", 0));
    }
}
