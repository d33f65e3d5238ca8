// Replacement for achartengine's XYMultipleSeriesRenderer (org.achartengine.renderer), written for
// this project from the app's calls; not the library's code.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** How a whole x/y chart is drawn: axis ranges, margins, colours, labels, grid, legend, panning. */
public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

    private String chartTitle = "";
    private float chartTitleTextSize = 15f;
    private String xTitle = "";
    private String yTitle = "";
    private float axisTitleTextSize = 12f;
    private float labelsTextSize = 10f;

    // NaN: the range side follows the data.
    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private double yMin = Double.NaN;
    private double yMax = Double.NaN;

    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);

    // top, left, bottom, right in px
    private int[] margins = {20, 30, 10, 20};

    private int xLabels = 5;
    private int yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;

    private boolean showAxes = true;
    private boolean showLabels = true;
    private boolean showGrid;
    private boolean showLegend = true;

    private boolean panXEnabled = true;
    private boolean panYEnabled = true;

    private float pointSize = 3f;
    private int selectableBuffer = 15;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public double getXAxisMin() {
        // An unset side reads as NaN in this stub, unlike achartengine, which keeps
        // MathHelper.NULL_VALUE (Double.MAX_VALUE) for it; the other three range getters differ
        // the same way.
        return xMin;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** The margins as {top, left, bottom, right} in px. */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /** The number of x labels (and vertical grid lines); 0 draws none. */
    public int getXLabels() {
        return xLabels;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    /** Enables or disables dragging the chart along both axes. */
    public void setPanEnabled(boolean enabled) {
        setPanEnabled(enabled, enabled);
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
        panXEnabled = xEnabled;
        panYEnabled = yEnabled;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    /** The marker radius (or half side) in px. */
    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    /** How far from a point, in px, a touch still hits it. */
    public int getSelectableBuffer() {
        return selectableBuffer;
    }
}
