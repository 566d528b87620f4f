/*
 * Screen where the user builds the taskbar by dragging apps between a grid of launcher apps and a
 * taskbar grid of up to numColumns*4 slots. Each launcher activity becomes one AppGridItem in
 * applist whose index is its position in pkgAppsList; gridlist keeps the non-taskbar items in
 * index order, taskbargridlist the taskbar items in slot order. Each drag end or clear saves the
 * taskbar's labels to preferences, which onCreate reads back. The service is stopped in onResume
 * and started from onPause with the taskbar's component names.
 */
package com.privilia.notificationtaskbar;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Columns in both grids; the taskbar holds numColumns*4 apps, e.g. 20 for the default 5.
     */
    private int numColumns;
    private Intent settingsintent;
    private ApplicationGridAdapter adapter;
    private ApplicationGridAdapter taskbaradapter;
    private ArrayList<ResolveInfo> pkgAppsList;
    private GridView grid;
    private ArrayList<AppGridItem> gridlist;
    private ArrayList<AppGridItem> taskbargridlist;
    private GridView taskbargrid;
    private Intent serviceintent;
    private SwitchCompat enableswitch;
    private ArrayList<AppGridItem> applist;
    private SearchView searchView;
    private Button clearButton;
    /**
     * Index into applist and pkgAppsList of the app being dragged, set on long-click and read on
     * drop.
     */
    private int draggedindex;
    private boolean enabled;
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true, so onPause starts the service even if the switch was never touched.
        enabled = sharedPreferences.getBoolean("enabled", true);
        numColumns = Integer.parseInt(sharedPreferences.getString("numcolumns", "5"));
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        serviceintent = new Intent(getApplicationContext(), TaskbarService.class);
        settingsintent = new Intent(getApplicationContext(), SettingsActivity.class);
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        pkgAppsList = new ArrayList<ResolveInfo>();
        pkgAppsList.addAll(getPackageManager().queryIntentActivities(mainIntent, 0));
        applist = new ArrayList<AppGridItem>();
        gridlist = new ArrayList<AppGridItem>();
        taskbargridlist = new ArrayList<AppGridItem>();
        grid = findViewById(R.id.grid);
        // The adapter shows a filtered copy while gridlist stays its source, so code that changes
        // gridlist re-runs the filter.
        adapter = new ApplicationGridAdapter(MainActivity.this, gridlist);
        grid.setAdapter(adapter);
        grid.setOnItemLongClickListener(longClickListener);
        grid.setOnDragListener(onDragListener);
        grid.setNumColumns(numColumns);
        taskbargrid = findViewById(R.id.taskbargrid);
        taskbaradapter = new ApplicationGridAdapter(MainActivity.this, taskbargridlist);
        taskbargrid.setAdapter(taskbaradapter);
        taskbargrid.setOnItemLongClickListener(longClickListener);
        taskbargrid.setOnDragListener(onDragListener);
        taskbargrid.setNumColumns(numColumns);
        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(myQueryTextListener);
        clearButton = findViewById(R.id.clearbutton);
        clearButton.setOnClickListener(onClickListener);
        // applist must be filled before loadAppsFromPreferences, which matches saved labels
        // against it; the grid starts with every app and loses those placed on the taskbar.
        createAppList(pkgAppsList);
        gridlist.addAll(applist);
        loadAppsFromPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem enablemenuitem = menu.findItem(R.id.action_switch);
        View actionView = enablemenuitem.getActionView();
        enableswitch = actionView.findViewById(R.id.enableswitch);
        enableswitch.setOnCheckedChangeListener(checkedChangeListener);
        // Set after the listener is attached, so a state change here writes the same value back to
        // preferences.
        enableswitch.setChecked(enabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(settingsintent);
            return true;
        } else if (id ==  R.id.action_switch){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopped while this screen is in front; onPause starts it again with the current taskbar.
        stopService(serviceintent);
        numColumns = Integer.parseInt(sharedPreferences.getString("numcolumns", "5"));
        grid.setNumColumns(numColumns);
        taskbargrid.setNumColumns(numColumns);
        // If the column count shrank, slots past the new numColumns*4 go back to the grid. Going
        // from the end keeps the indices still to visit in place. For example, 22 items and 4
        // columns (16 slots) moves items 21 down to 16. The shorter taskbar is saved once the last
        // one has moved, so the moved apps are not loaded into the taskbar again.
        for (int i = taskbargridlist.size()-1; i >= numColumns*4; i--){
            addAppToGridList(applist.get(taskbargridlist.get(i).getIndex()));
            taskbargridlist.remove(i);
            if (i == numColumns*4){
                writeAppsToPreferences();
            }
        }
        // Re-run the filter so apps moved back show up in the displayed grid.
        adapter.getFilter().filter(searchView.getQuery());
        taskbaradapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is started with an empty taskbar or while disabled, so the service stopped in
        // onResume stays stopped.
        if(taskbargridlist.size() > 0 && enabled){
            ArrayList<String> packagenames = new ArrayList<>();
            ArrayList<String> activitynames = new ArrayList<>();
            boolean custom = sharedPreferences.getBoolean("customcolor", false);
            int customcolor = sharedPreferences.getInt("customcolorvalue", Color.BLACK);
            for (int i = 0; i < taskbargridlist.size(); i++){
                // getIndex maps each item back to its ResolveInfo, giving the component names the
                // service launches.
                packagenames.add(pkgAppsList.get(taskbargridlist.get(i).getIndex()).activityInfo.applicationInfo.packageName);
                activitynames.add(pkgAppsList.get(taskbargridlist.get(i).getIndex()).activityInfo.name);
            }
            serviceintent.putStringArrayListExtra("packagenames", packagenames);
            serviceintent.putStringArrayListExtra("activitynames", activitynames);
            serviceintent.putExtra("customcolor", custom);
            serviceintent.putExtra("customcolorvalue", customcolor);
            // Passing numColumns lets the notification rows match the grid width.
            serviceintent.putExtra("numcolumns", numColumns);
            getApplicationContext().startService(serviceintent);
        }
    }

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
            // Only stores the flag; whether the service starts is decided at the next onPause.
            enabled = value;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("enabled", value);
            editor.apply();
        }
    };
    SearchView.OnQueryTextListener myQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            adapter.getFilter().filter(s);
            // Dropping focus hides the keyboard after a submit.
            searchView.clearFocus();
            return true;
        }
        @Override
        public boolean onQueryTextChange(String s) {
            adapter.getFilter().filter(s);
            return true;
        }
    };
    //create a list of the info from each App, with name, icon and index
    private void createAppList(ArrayList<ResolveInfo> list) {
        // The index i ties each item to the same position in pkgAppsList, and addAppToGridList
        // sorts by it.
        for (int i = 0; i < list.size(); i++) {
            //retrieve the name
            String name = list.get(i).loadLabel(getPackageManager()).toString();
            //retrieve the icon
            Drawable icon = list.get(i).loadIcon(getPackageManager());
            applist.add(new AppGridItem(name, icon, i));
        }
    }

    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The row's parent tells which grid was pressed; each adapter resolves the position
            // against its own shown list, so filtered positions map to the right app.
            if(view.getParent() == grid) {
                draggedindex = adapter.getAppGridItem(i).getIndex();
            }else if (view.getParent() == taskbargrid){
                draggedindex = taskbaradapter.getAppGridItem(i).getIndex();
            }
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // The pressed view goes as local state so the drop and drag-end handlers can tell
                // which grid it came from and show it again.
                view.startDragAndDrop(data, dragShadowBuilder, view, 0);
            }else {
                view.startDrag(data, dragShadowBuilder, view, 0);
            }
            // Hidden while dragging; ACTION_DRAG_ENDED makes it visible again.
            view.setVisibility(View.INVISIBLE);
            return true;
        }
    };

    View.OnDragListener onDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            View draggedView = (View) dragEvent.getLocalState();
            switch(dragEvent.getAction()){
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning true for ACTION_DRAG_STARTED keeps both grids receiving this
                    // drag's events, including the drop and ACTION_DRAG_ENDED.
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    if(view == taskbargrid) {
                        // INVALID_POSITION when the drop is not over an item;
                        // addAppToTaskbarGridList then appends, or replaces the last slot.
                        int position = taskbargrid.pointToPosition((int) dragEvent.getX(), (int) dragEvent.getY());
                        if (draggedView.getParent() == grid) {
                            gridlist.remove(applist.get(draggedindex));
                        } else if (draggedView.getParent() == taskbargrid) {
                            // Moving within the taskbar removes the item first, so reordering a
                            // full taskbar inserts instead of replacing.
                            taskbargridlist.remove(applist.get(draggedindex));
                        }
                        addAppToTaskbarGridList(applist.get(draggedindex), position);
                    }else if (view == grid){
                        // A drop on the grid changes lists only if the app came from the taskbar;
                        // grid-to-grid drags just end.
                        if (draggedView.getParent() == taskbargrid) {
                            taskbargridlist.remove(applist.get(draggedindex));
                            addAppToGridList(applist.get(draggedindex));
                        }
                    }
                    adapter.getFilter().filter(searchView.getQuery());
                    taskbaradapter.notifyDataSetChanged();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    draggedView.setVisibility(View.VISIBLE);
                    // Saved at drag end, which also comes for drags released outside both grids;
                    // since both grids receive it, the save runs once per grid.
                    writeAppsToPreferences();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
            }
            return true;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == clearButton){
                // Each item goes back into the grid at its sorted place before the taskbar list is
                // emptied.
                for(int i = 0; i < taskbargridlist.size(); i++){
                    addAppToGridList(applist.get(taskbargridlist.get(i).getIndex()));
                }
                taskbargridlist.clear();
                adapter.getFilter().filter(searchView.getQuery());
                taskbaradapter.notifyDataSetChanged();
                writeAppsToPreferences();
            }
        }
    };

    /**
     * Stores labels, not package names. Slots past the taskbar list are removed, also those that a
     * longer list saved with more columns, so they are not loaded again.
     */
    private void writeAppsToPreferences(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Runs past the slot count while the next key exists, e.g. after going from 5 to 4 columns
        // it visits app17 to app20 and removes them; it stops at the first absent key past the
        // slots, since contains reads saved values, not this editor's pending removals.
        for (int i = 0; i < numColumns*4 || sharedPreferences.contains("app" + (i + 1)); i++){
            if (i < taskbargridlist.size()) {
                editor.putString("app" + (i + 1), pkgAppsList.get(taskbargridlist.get(i).getIndex()).loadLabel(getPackageManager()).toString());
            }else {
                editor.remove("app" + (i + 1));
            }
        }
        editor.apply();
    }
    private void loadAppsFromPreferences() {
        for (int i = 0; i < numColumns * 4; i++) {
            String appName = sharedPreferences.getString("app" + (i + 1), "");
            // Same first-label match as Autostart uses, so two slots whose apps share a label both
            // restore the first; unknown or empty labels are dropped.
            int nameindex = nameindex(appName);
            if (!appName.equals("") && nameindex != -1) {
                taskbargridlist.add(applist.get(nameindex));
                gridlist.remove(applist.get(nameindex));
            }
        }
    }

    private int nameindex(String name){
        for (int i = 0; i < applist.size(); i++){
            String n = applist.get(i).getName();
            if (n.equals(name)){
                return i;
            }
        }
        return -1;
    }

    private void addAppToTaskbarGridList(AppGridItem item, int position){
        // Full taskbar: the app in the target slot goes back to the grid and the new one takes its
        // place, so the size stays numColumns*4.
        if (taskbargridlist.size() == numColumns*4){
            // dropped outside any item of a full taskbar: replace the last one
            int replaced = position != GridView.INVALID_POSITION ? position : taskbargridlist.size() - 1;
            addAppToGridList(applist.get(taskbargridlist.get(replaced).getIndex()));
            taskbargridlist.set(replaced, item);
        }else {
            if (position != GridView.INVALID_POSITION) {
                // Inserting shifts later slots right, e.g. dropping X on slot 2 of [A,B,C] gives
                // [A,B,X,C].
                taskbargridlist.add(position, item);
            }else{
                taskbargridlist.add(item);
            }
        }
    }

    private void addAppToGridList(AppGridItem item){
        boolean inserted = false;
        // Inserts before the first item with a larger index to keep gridlist in launcher order,
        // e.g. indices [2,5,9] plus 6 give [2,5,6,9]; a largest index is appended.
        for(int i = 0; i < gridlist.size(); i++){
            if(item.getIndex() < gridlist.get(i).getIndex()){
                gridlist.add(i, item);
                inserted = true;
                break;
            }
        }
        if(!inserted){
            gridlist.add(item);
        }
    }
}
