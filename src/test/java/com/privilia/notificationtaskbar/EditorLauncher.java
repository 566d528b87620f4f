package com.privilia.notificationtaskbar;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("App grid", editor.findViewById(R.id.grid));
        print("Taskbar", editor.findViewById(R.id.taskbargrid));
    }

    private static void print(String title, GridView grid) {
        ApplicationGridAdapter adapter = (ApplicationGridAdapter) grid.getAdapter();
        StringBuilder line = new StringBuilder(title).append(" (").append(adapter.getCount()).append("):");
        for (int i = 0; i < adapter.getCount(); i++) {
            line.append(" [").append(adapter.getAppGridItem(i).getName()).append(']');
        }
        System.out.println(line);
    }
}
