// Replacement for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

import java.util.List;

/** Entries drawn as a line with a dot on each value. */
public class LineDataSet extends DataSet<Entry> {

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }
}
