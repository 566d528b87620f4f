/*
 * Feeds a GridView of app labels and icons from a list of AppGridItem and offers a
 * case-insensitive name filter. The constructor's list is held twice: allapps always points at it,
 * while apps is what the grid shows and is swapped for a new list each time filter results are
 * published. Since allapps is the caller's own list, a caller that edits it must run the filter
 * again for apps, and the grid, to reflect the edit.
 */
package com.privilia.notificationtaskbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ApplicationGridAdapter extends ArrayAdapter<AppGridItem> {
    /**
     * Shown items; starts as the constructor's list and is replaced by each published filter
     * result.
     */
    private ArrayList<AppGridItem> apps;
    private LayoutInflater inflater;
    /**
     * Source for filtering; never reassigned, so it follows changes the caller makes to its list.
     */
    private ArrayList<AppGridItem> allapps;

    public ApplicationGridAdapter(@NonNull Context context, ArrayList<AppGridItem> apps) {
        super(context, R.layout.app_grid_item, apps);
        this.apps = apps;
        this.allapps = apps;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        TextView txt;
        ImageView img;
    }

    @Override
    public int getCount() {
        // Counts the shown list rather than ArrayAdapter's own, so the grid's size follows the
        // filter.
        return apps.size();
    }

    public ArrayList<AppGridItem> getList(){
        return allapps;
    }

    @NonNull
    @Override
    public View getView(int position, View convertview, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Views are recycled: child lookups are done once per inflated view and cached in a
        // ViewHolder tag that later calls reuse.
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.app_grid_item, parent, false);
            holder = new ViewHolder();
            holder.txt = convertview.findViewById(R.id.txt);
            holder.img = convertview.findViewById(R.id.img);
            convertview.setTag(holder);
        } else {
            holder = (ViewHolder) convertview.getTag();
        }
        holder.txt.setText(apps.get(position).getName());
        holder.img.setImageDrawable(apps.get(position).getIcon());
        return convertview;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            protected void publishResults(CharSequence constraint, FilterResults results) {
                apps = (ArrayList<AppGridItem>) results.values;
                // When nothing matches, the grid is invalidated rather than just told its data
                // changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
            protected FilterResults performFiltering(CharSequence constraint){
                FilterResults results = new FilterResults();
                ArrayList<AppGridItem> newArray = new ArrayList<>();//list of items containing entered substring
                if (constraint != null && allapps != null) {
                    int length = allapps.size();
                    int i = 0;
                    while (i < length) {
                        AppGridItem item = allapps.get(i);
                        // Substring match ignoring case, e.g. the query "cal" matches both
                        // "Calendar" and "Local".
                        if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            newArray.add(item);//add to the list if contains substring
                        }
                        i++;
                    }
                    results.values = newArray;//filling results
                    results.count = newArray.size();//number of items containing substring
                }
                return results;
            }
        };
    }

    /**
     * getItem is not overridden and reads the full list that ArrayAdapter was given, so positions
     * from the filtered grid must be resolved here.
     */
    public AppGridItem getAppGridItem(int position){
        return apps.get(position);
    }
}
