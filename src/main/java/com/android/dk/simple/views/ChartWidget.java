/*
 * Draws one line series into a given LinearLayout with AChartEngine and pushes each new reading in
 * at the left edge. show() builds the dataset, a one-series renderer and the chart view, then adds
 * the view to the container. updateData() rebuilds the series from the old points and redraws.
 * show() must run first, since updateData() uses the objects that only show() creates.
 */
package com.android.dk.simple.views;

import com.android.dk.simple.R;
import android.content.Context;
import android.graphics.Paint;
import android.widget.LinearLayout;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartWidget {
    private Context context;
    private GraphicalView chartView;
    /**
     * No method here changes it, so the series and the chart have no title.
     */
    private String label = "";
    private int startIndex = -1;
    /**
     * Holds the dataset, whose single series updateData() removes and then adds back.
     */
    private XYMultipleSeriesDataset renderer;
    private XYMultipleSeriesRenderer currentSeries;
    private XYSeries series;
    private LinearLayout container;
    private int offset;
    /**
     * Top of the x axis, and also the cap on how many old points updateData() keeps.
     */
    int maxX;
    int maxY;
    /**
     * Copy buffers for the old points; they grow only when more than 40 points must be copied.
     */
    private int[] xValues = new int[40];
    private int[] yValues = new int[40];

    public ChartWidget(Context context, LinearLayout container, int maxX,int maxY) {
        this.context = context;
        this.container = container;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    private XYMultipleSeriesRenderer createSeries(boolean fillPoint) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer point = new XYSeriesRenderer();
        point.setColor(context.getResources().getColor(R.color.blue_deep));
        point.setPointStyle(PointStyle.CIRCLE);
        point.setFillPoints(fillPoint);
        point.setLineWidth(5f);
        renderer.addSeriesRenderer(point);
        return renderer;
    }

    /**
     * Leaves only the line visible: margins, titles, labels, legend, grid and axes are hidden and
     * panning is off, with the axis ranges fixed to the arguments.
     */
    private void styleSeries(XYMultipleSeriesRenderer series, double minX, double maxX, double minY, double maxY) {
        series.setMargins(new int[] {0, 0, 0, 0});
        series.setChartTitle(label);
        series.setXTitle("");
        series.setYTitle("");
        series.setChartTitleTextSize(0f);
        series.setXAxisMin(minX);
        series.setXAxisMax(maxX);
        series.setYAxisMin(minY);
        series.setYAxisMax(maxY);
        series.setBackgroundColor(context.getResources().getColor(R.color.blue_light));//色块颜色
        series.setLabelsColor(context.getResources().getColor(R.color.blue_light));
        series.setPanEnabled(false);
        series.setGridColor(0);
        series.setAxisTitleTextSize(0f);
        series.setXLabels(0);
        series.setYLabels(0);
        series.setXLabelsAlign(Paint.Align.RIGHT);
        series.setYLabelsAlign(Paint.Align.RIGHT);
        series.setPanEnabled(false,true);
        series.setPointSize(2f);
        series.setShowGrid(false);
        series.setShowLegend(false);
        series.setShowLabels(false);
        series.setApplyBackgroundColor(false);
        series.setShowAxes(false);
        series.setMarginsColor(context.getResources().getColor(R.color.white));
    }

    // Show the chart
    public void show() {
        series = new XYSeries(label);
        renderer = new XYMultipleSeriesDataset();
        renderer.addSeries(series);
        currentSeries = createSeries(true);
        styleSeries(currentSeries, 0, maxX, 0, maxY);
        chartView = ChartFactory.getLineChartView(context, renderer, currentSeries);
        container.addView(chartView,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shifts the existing points one step to the right and adds a new point at the start.
     * @param offset value of the new first point
     * @param HR new upper bound of the y axis
     */
    public void updateData(int offset, int HR) {
        // Only the top of the y axis moves on each call; the bottom stays 0 from show().
        currentSeries.setYAxisMax(HR);
        startIndex = 0;
        this.offset = offset;
        renderer.removeSeries(series);
        int length = series.getItemCount();
        // Example: with maxX 30 and 35 stored points, the first 30 are copied and shifted to x
        // 1..30, so the rebuilt series holds 31 points and the rest are dropped.
        if (length > maxX) {
            length = maxX;
        }
        if (length > xValues.length) {
            xValues = new int[length];
            yValues = new int[length];
        }
        // Each old point moves right by one: with (0,70),(1,72) stored, updateData(75, 120) leaves
        // (0,75),(1,70),(2,72).
        for (int k = 0; k < length; k++) {
            xValues[k] = (int) series.getX(k) + 1;
            yValues[k] = (int) series.getY(k);
        }
        // Points are copied out before series.clear() and then passed back. The new pair (0, offset)
        // is passed to series.add first, ahead of the copied pairs.
        series.clear();
        series.add(startIndex, this.offset);
        for (int k = 0; k < length; k++) {
            series.add(xValues[k], yValues[k]);
        }
        renderer.addSeries(series);
        chartView.invalidate();
    }
}
