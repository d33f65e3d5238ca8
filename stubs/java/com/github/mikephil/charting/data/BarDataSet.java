// Replacement for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

import java.util.List;

/** Entries drawn as bars. */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
