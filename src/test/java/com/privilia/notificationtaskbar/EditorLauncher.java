package com.privilia.notificationtaskbar;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in its host: installs a few launcher apps, opens the editor as the launcher
 * does, and prints what its two grids show. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLauncher {
    @Test
    public void start() {
        Device.installLauncherApps("Calendar", "Camera", "Maps");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("App grid", MainActivityTest.shown(editor, R.id.grid));
        print("Taskbar", MainActivityTest.shown(editor, R.id.taskbargrid));
    }

    private static void print(String title, List<String> names) {
        System.out.println(title + " (" + names.size() + "): " + names);
    }
}
