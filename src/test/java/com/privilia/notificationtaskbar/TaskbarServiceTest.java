/*
 * Starts TaskbarService directly with the intent extras that the editor and the boot path send. It
 * then inspects the foreground notification: its id and channel, its collapsed and expanded
 * RemoteViews inflated into real views, the rows of icons, the background colour and the activity
 * a tapped icon starts. start() installs seven apps, A1 to A7, and passes the chosen labels as
 * package and activity names.
 */
package com.privilia.notificationtaskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskbarServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification start(boolean customcolor, String... labels) {
        Device.installLauncherApps("A1", "A2", "A3", "A4", "A5", "A6", "A7");
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> activities = new ArrayList<>();
        for (String label : labels) {
            packages.add(Device.packageOf(label));
            activities.add(Device.activityOf(label));
        }
        Intent intent = new Intent(app, TaskbarService.class)
                .putStringArrayListExtra("packagenames", packages)
                .putStringArrayListExtra("activitynames", activities)
                .putExtra("customcolor", customcolor)
                .putExtra("customcolorvalue", 0xFF336699)
                .putExtra("numcolumns", 5);
        // create() followed by startCommand() mirrors a real start, and the foreground
        // notification is read after onStartCommand.
        TaskbarService service = Robolectric.buildService(TaskbarService.class, intent).create().startCommand(0, 1).get();
        assertEquals(6644, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("NotificationTaskbar", notification.getChannelId());
        return notification;
    }

    private ViewGroup apply(RemoteViews views) {
        // The views are inflated with no parent, and R.id.layout is read as the root whose
        // children are the rows.
        return (ViewGroup) views.apply(app, null).findViewById(R.id.layout);
    }

    private static ImageView cell(ViewGroup layout, int row, int column) {
        // The row index picks a child of the layout, and the column index picks an ImageView
        // within that row.
        return (ImageView) ((ViewGroup) layout.getChildAt(row)).getChildAt(column);
    }

    @Test
    public void notificationShowsTheAppsInRowsAndLaunchesThem() {
        Notification notification = start(true, "A1", "A2", "A3", "A4", "A5", "A6", "A7");
        ViewGroup collapsed = apply(notification.contentView);
        ViewGroup expanded = apply(notification.bigContentView);
        // Seven apps at five columns: the collapsed view shows one row, and the expanded view
        // shows two rows of five cells, with the second row holding A6 and A7.
        assertEquals(1, collapsed.getChildCount());
        assertEquals(2, expanded.getChildCount());
        assertEquals(5, ((ViewGroup) expanded.getChildAt(1)).getChildCount());
        // Cell (1,1) is A7, the seventh app, and cell (1,2) is left without an icon.
        assertNotNull(cell(expanded, 1, 1).getDrawable());
        assertNull(cell(expanded, 1, 2).getDrawable());
        // With customcolor true, the 0xFF336699 extra becomes the background of both views.
        assertEquals(0xFF336699, ((ColorDrawable) collapsed.getBackground()).getColor());
        assertEquals(0xFF336699, ((ColorDrawable) expanded.getBackground()).getColor());

        // Tapping A7's cell is expected to start A7's Main activity.
        cell(expanded, 1, 1).performClick();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(Device.activityOf("A7"), launched.getComponent().getClassName());
    }

    @Test
    public void aMissingPackageEndsTheListThere() {
        // "Gone" has no installed package, so only A1 and A2 get icons, and A4 after it stays
        // empty although it is installed.
        Notification notification = start(false, "A1", "A2", "Gone", "A4");
        ViewGroup collapsed = apply(notification.contentView);
        assertNotNull(cell(collapsed, 0, 1).getDrawable());
        assertNull(cell(collapsed, 0, 2).getDrawable());
        assertNull(cell(collapsed, 0, 3).getDrawable());
        // With customcolor false, no background is set.
        assertNull(collapsed.getBackground());
    }
}
