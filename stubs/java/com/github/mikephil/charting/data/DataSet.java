// Replacement for MPAndroidChart's DataSet (com.github.mikephil.charting.data), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** A labelled, coloured list of entries that can be shown or hidden. */
public abstract class DataSet<T extends Entry> {
    private final List<T> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private boolean visible = true;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Ranges are found from the entries at each draw, so nothing kept needs recomputing. */
    public void notifyDataSetChanged() {
    }
}
