// Replacement for MPAndroidChart's BarData (com.github.mikephil.charting.data), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

import java.util.Arrays;

/** The bar data sets of a chart. */
public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
