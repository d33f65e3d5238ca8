// Replacement for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight), written for
// this project from the app's calls; not the library's code.
package com.github.mikephil.charting.highlight;

/** Names one value to highlight: its x, its data set, and which data of a combined chart. */
public class Highlight {
    private final float x;
    private final int dataSetIndex;
    private int dataIndex;

    /** stackIndex picks a part of a stacked bar; bars here are never stacked, so it is not kept. */
    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    /** Which data of a CombinedChart (see CombinedData.getDataByIndex). */
    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }
}
