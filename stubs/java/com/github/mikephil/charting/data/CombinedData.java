// Replacement for MPAndroidChart's CombinedData (com.github.mikephil.charting.data), written for
// this project from the app's calls; not the library's code.
package com.github.mikephil.charting.data;

/** Line data and bar data drawn together in one chart. */
public class CombinedData {
    private LineData lineData;
    private BarData barData;

    public void setData(LineData data) {
        lineData = data;
    }

    public void setData(BarData data) {
        barData = data;
    }

    public LineData getLineData() {
        return lineData;
    }

    public BarData getBarData() {
        return barData;
    }

    /** The index-th of the data that are set, in the order line, bar; null past the end. */
    public ChartData<?> getDataByIndex(int index) {
        ChartData<?>[] all = {lineData, barData};
        for (ChartData<?> data : all) {
            if (data != null && index-- == 0) {
                return data;
            }
        }
        return null;
    }

    /** Ranges are found from the entries at each draw, so nothing kept needs recomputing. */
    public void notifyDataChanged() {
    }
}
