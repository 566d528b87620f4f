package com.privilia.notificationtaskbar;

import android.graphics.drawable.Drawable;

/**
 * One app tile: its launcher label, its icon and its index in the launcher query.
 */
public class AppGridItem {
    private final String name;
    private final Drawable icon;
    private final int index;

    public AppGridItem(String name, Drawable icon, int index) {
        this.name = name;
        this.icon = icon;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIndex() {
        return index;
    }
}
