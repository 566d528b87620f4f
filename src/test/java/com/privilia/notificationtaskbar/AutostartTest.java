/*
 * Checks what a boot broadcast does. With autostart on, it should start TaskbarService with the
 * saved taskbar apps and display settings. With autostart off, or with no slot naming an installed
 * app, it should start nothing. Each test begins with two launcher apps and stored preferences.
 * boot() sends the broadcast, runs the main looper and returns the next started service intent, or
 * null.
 */
package com.privilia.notificationtaskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.installLauncherApps("Alpha", "Bravo");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Slot app2 names no installed app, so the expected intent holds Bravo then Alpha: the
        // unresolvable slot is dropped and the order of app1 and app3 is kept. numcolumns is
        // stored as a string, yet it is expected as the int 2 in the extra.
        prefs.edit().putBoolean("enabled", true).putBoolean("autostart", true).putString("numcolumns", "2")
                .putBoolean("customcolor", true).putInt("customcolorvalue", 0xFF00AA00)
                .putString("app1", "Bravo").putString("app2", "Removed").putString("app3", "Alpha").commit();
    }

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so the looper must be idled before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheTaskbarWithTheSavedApps() {
        Intent started = boot();
        MainActivityTest.assertStartsTaskbarWith(started, "Bravo", "Alpha");
        assertEquals(2, started.getIntExtra("numcolumns", 0));
        assertTrue(started.getBooleanExtra("customcolor", false));
        assertEquals(0xFF00AA00, started.getIntExtra("customcolorvalue", 0));
    }

    @Test
    public void bootStartsNothingWithAutostartOffOrNoResolvableSlot() {
        prefs.edit().putBoolean("autostart", false).commit();
        assertNull(boot());
        // Removing app1 and app3 leaves only app2, which names no installed app.
        prefs.edit().putBoolean("autostart", true).remove("app1").remove("app3").commit();
        assertNull(boot());
    }
}
