/*
 * Robolectric tests of the editor activity over five fake launcher apps. Each test saves the
 * taskbar slots as app1, app2 and so on, then builds MainActivity. It drives the grids, the search
 * box, the clear button, the switch or the lifecycle, and compares what the two grids' adapters
 * hold with the saved slots. Any action that refilters a grid must be followed by settle(). The
 * static helpers shown, settle and assertStartsTaskbarWith are reused by the other tests.
 */
package com.privilia.notificationtaskbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's own launcher label, which the tests expect last in the app grid after the fake
     * apps.
     */
    private static final String OWN = "Notification Taskbar";
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity editor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Device.installLauncherApps("Alpha", "Bravo", "Charlie", "Delta", "Echo");
    }

    /**
     * The slots are written before the activity is built, because the tests expect them to be
     * restored during setup; passing no labels leaves every slot unset.
     */
    private void open(String... slots) {
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < slots.length; i++) {
            edit.putString("app" + (i + 1), slots[i]);
        }
        edit.commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        editor = controller.get();
        settle();
    }

    /** The grid's filter runs on a worker thread and publishes on the main looper. */
    static void settle() {
        // Twenty rounds of a 10 ms sleep followed by an idle give the worker about 200 ms, and
        // each idle delivers what it has posted so far; a slower filter would leave the grids
        // stale.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the adapter's items rather than the child views, so items scrolled out of sight still
     * count.
     */
    static List<String> shown(MainActivity editor, int gridId) {
        GridView grid = editor.findViewById(gridId);
        ApplicationGridAdapter adapter = (ApplicationGridAdapter) grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getAppGridItem(i).getName());
        }
        return names;
    }

    /** Asserts that the intent starts TaskbarService with these apps' package and activity names. */
    static void assertStartsTaskbarWith(Intent started, String... labels) {
        assertEquals(TaskbarService.class.getName(), started.getComponent().getClassName());
        List<String> packages = new ArrayList<>();
        List<String> activities = new ArrayList<>();
        for (String label : labels) {
            packages.add(Device.packageOf(label));
            activities.add(Device.activityOf(label));
        }
        assertEquals(packages, started.getStringArrayListExtra("packagenames"));
        assertEquals(activities, started.getStringArrayListExtra("activitynames"));
    }

    private List<String> slots() {
        List<String> saved = new ArrayList<>();
        // Reads app1, app2 and so on, and stops at the first missing key, so a gap would hide
        // every slot after it.
        for (int i = 1; prefs.contains("app" + i); i++) {
            saved.add(prefs.getString("app" + i, null));
        }
        return saved;
    }

    private View item(int gridId, int position) {
        GridView grid = editor.findViewById(gridId);
        // getChildAt counts only visible children, so the first visible position is subtracted; an
        // item off screen gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Long-presses the item, drops it at the centre of the target's item, or below all items (-1). */
    private void drag(int fromId, int position, int toId, int onPosition) {
        GridView from = editor.findViewById(fromId);
        GridView to = editor.findViewById(toId);
        View dragged = item(fromId, position);
        // The grid's own long-click listener is called first, as a touch would call it, and then
        // the drag events are sent by hand with the pressed view as local state.
        from.getOnItemLongClickListener().onItemLongClick(from, dragged, position, position);
        // For -1 the drop lands one pixel from the left and one pixel above the target grid's
        // bottom edge.
        float x = 1, y = to.getHeight() - 1;
        if (onPosition >= 0) {
            View target = item(toId, onPosition);
            // For example, a cell with left 0, right 100, top 200 and bottom 300 gives a drop
            // point of (50, 250).
            x = (target.getLeft() + target.getRight()) / 2f;
            y = (target.getTop() + target.getBottom()) / 2f;
        }
        // As the system does: every view hears the start and the end, the target the drop.
        View[] grids = {editor.findViewById(R.id.grid), editor.findViewById(R.id.taskbargrid)};
        for (View grid : grids) {
            grid.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 0, 0, dragged));
        }
        to.dispatchDragEvent(event(DragEvent.ACTION_DROP, x, y, dragged));
        for (View grid : grids) {
            grid.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, 0, 0, dragged));
        }
        // Lets both adapters publish their refiltered contents before the test reads them.
        settle();
    }

    private static DragEvent event(int action, float x, float y, View dragged) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(dragged).build();
    }

    @Test
    public void startShowsLauncherAppsAndRestoresTheSavedTaskbar() {
        // "Unknown" names no installed app, so the taskbar keeps only Delta and Bravo, and the app
        // grid lists the rest alphabetically, which puts Notification Taskbar after Echo.
        open("Delta", "Bravo", "Unknown");
        assertEquals(Arrays.asList("Alpha", "Charlie", "Echo", OWN), shown(editor, R.id.grid));
        assertEquals(Arrays.asList("Delta", "Bravo"), shown(editor, R.id.taskbargrid));
    }

    @Test
    public void searchFiltersTheAppGridByName() {
        open();
        SearchView search = editor.findViewById(R.id.search);
        // "hA" matching only Alpha and Charlie shows that the match ignores case and can fall
        // anywhere in the name.
        search.setQuery("hA", false);
        settle();
        assertEquals(Arrays.asList("Alpha", "Charlie"), shown(editor, R.id.grid));
        search.setQuery("zulu", false);
        settle();
        assertEquals(0, ((GridView) editor.findViewById(R.id.grid)).getAdapter().getCount());
        search.setQuery("", false);
        settle();
        // An empty query brings back all six items, the five fake apps plus this app.
        assertEquals(6, shown(editor, R.id.grid).size());
    }

    @Test
    public void dropFromTheAppGridInsertsAtTheItemOrAppendsAndSaves() {
        open("Alpha", "Bravo");
        // The app grid is Charlie, Delta, Echo and this app, so position 1 is Delta; dropping it
        // on taskbar item 1 (Bravo) inserts it before Bravo.
        drag(R.id.grid, 1, R.id.taskbargrid, 1);
        assertEquals(Arrays.asList("Alpha", "Delta", "Bravo"), shown(editor, R.id.taskbargrid));
        // Position 0 is Charlie, and a drop below all items appends it; slots() shows the new
        // order was saved.
        drag(R.id.grid, 0, R.id.taskbargrid, -1);
        assertEquals(Arrays.asList("Alpha", "Delta", "Bravo", "Charlie"), slots());
        assertEquals(Arrays.asList("Echo", OWN), shown(editor, R.id.grid));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void dropOnAFullTaskbarReplacesTheItemOrTheLast() {
        prefs.edit().putString("numcolumns", "1").commit();
        open("Alpha", "Bravo", "Charlie", "Delta");
        // The app grid holds Echo and this app, so Echo replaces Bravo at item 1 and Bravo returns
        // to the app grid.
        drag(R.id.grid, 0, R.id.taskbargrid, 1);
        assertEquals(Arrays.asList("Alpha", "Echo", "Charlie", "Delta"), slots());
        assertEquals(Arrays.asList("Bravo", OWN), shown(editor, R.id.grid));
        // Position 1 is now this app; on a full taskbar a drop below the items replaces the last
        // slot, Delta, which goes back.
        drag(R.id.grid, 1, R.id.taskbargrid, -1);
        assertEquals(Arrays.asList("Alpha", "Echo", "Charlie", OWN), slots());
        assertEquals(Arrays.asList("Bravo", "Delta"), shown(editor, R.id.grid));
    }

    @Test
    public void taskbarAppsMoveWithinTheTaskbarAndBackToTheirPlace() {
        open("Alpha", "Bravo", "Charlie", "Delta");
        // Delta at item 3 dropped on item 0 moves to the front and shifts the others right.
        drag(R.id.taskbargrid, 3, R.id.taskbargrid, 0);
        assertEquals(Arrays.asList("Delta", "Alpha", "Bravo", "Charlie"), slots());
        // Item 2 is now Bravo; dropped on the app grid, it leaves the taskbar and takes its sorted
        // place ahead of Echo.
        drag(R.id.taskbargrid, 2, R.id.grid, -1);
        assertEquals(Arrays.asList("Bravo", "Echo", OWN), shown(editor, R.id.grid));
        assertEquals(Arrays.asList("Delta", "Alpha", "Charlie"), slots());
    }

    @Test
    public void clearSendsEveryTaskbarAppBackAndSaves() {
        open("Echo", "Alpha");
        editor.findViewById(R.id.clearbutton).performClick();
        // Clearing refilters the app grid, so its new contents come from the worker.
        settle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta", "Echo", OWN), shown(editor, R.id.grid));
        assertEquals(0, shown(editor, R.id.taskbargrid).size());
        assertEquals(0, slots().size());
    }

    @Test
    public void leavingStartsTheTaskbarServiceAndComingBackStopsIt() {
        open("Charlie", "Alpha");
        // Drops the services started during setup, so the next started service is the one from
        // pause.
        shadowOf(app).clearStartedServices();
        controller.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertStartsTaskbarWith(started, "Charlie", "Alpha");
        // No numcolumns or customcolor preference is set here, so the extras show the expected
        // defaults of 5 and false.
        assertEquals(5, started.getIntExtra("numcolumns", 0));
        assertFalse(started.getBooleanExtra("customcolor", true));
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stop of the first resume
        }
        controller.resume();
        // Resuming is expected to stop the service that the pause started.
        assertEquals(TaskbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchingOffStoresItAndLeavingStartsNoService() {
        open("Alpha");
        View enableSwitch = editor.findViewById(R.id.enableswitch);
        // The click must store enabled as false at once, before any pause; the pause then starts
        // no service.
        enableSwitch.performClick();
        assertFalse(prefs.getBoolean("enabled", true));
        shadowOf(app).clearStartedServices();
        controller.pause();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
