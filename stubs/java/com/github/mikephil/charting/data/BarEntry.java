// Replacement for MPAndroidChart's BarEntry (com.github.mikephil.charting.data), written for this
// project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

/** One bar: its x (centre) and height. */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
