// Replacement for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter), written
// for this project from the app's calls; not the library's code.
package com.github.mikephil.charting.formatter;

/** Turns an axis value into its label. */
public abstract class ValueFormatter {

    /** The value itself, without decimals when it is whole. */
    public String getFormattedValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
