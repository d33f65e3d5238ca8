// Replacement for MPAndroidChart's ChartData (com.github.mikephil.charting.data), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

import java.util.List;

/** The data sets of one kind of a chart. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets;

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }
}
