// Replacement for MPAndroidChart's XAxis (com.github.mikephil.charting.components), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The x axis of a chart: how its labels are written. */
public class XAxis {
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
