package com.android.dk.simple.views;

import com.android.dk.simple.R;
import android.content.Context;
import android.graphics.Paint;
import android.widget.LinearLayout;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import chartdata.ChartConfig;
import chartdata.ChartSeries;
import chartrender.RenderConfig;
import chartrender.ShapePoint;
import chartstyle.PointShape;

/**
 * Wraps a single-series chart added to a LinearLayout. show() must run before updateData(), which
 * uses the objects it creates.
 */
public class ChartWidget {
    private Context context;
    private GraphicalView chartView;
    private String label = "";
    private int startIndex = -1;
    private ChartConfig renderer;
    private RenderConfig currentSeries;
    private ChartSeries series;
    private LinearLayout container;
    private int offset;
    int maxX;
    int maxY;
    /**
     * Scratch buffers for copying points; updateData() fills at most maxX entries.
     */
    private int[] xValues = new int[40];
    private int[] yValues = new int[40];

    public ChartWidget(Context context, LinearLayout container, int maxX,int maxY) {
        this.context = context;
        this.container = container;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    private RenderConfig createSeries(boolean fillPoint) {
        RenderConfig renderer = new RenderConfig();
        ShapePoint point = new ShapePoint();
        point.g(context.getResources().getColor(R.color.blue_deep));
        point.o(PointShape.CIRCLE);
        point.m(fillPoint);
        point.n(5f);
        renderer.a(point);
        return renderer;
    }

    private void styleSeries(RenderConfig series, double minX, double maxX, double minY, double maxY) {
        series.M(new int[] {0, 0, 0, 0});
        series.J(label);
        series.W0("");
        series.e1("");
        series.K(0f);
        series.S0(minX);
        series.Q0(maxX);
        series.Z0(minY);
        series.X0(maxY);
        series.I(context.getResources().getColor(R.color.blue_light));//色块颜色
        series.L(context.getResources().getColor(R.color.blue_light));
        series.O(false);
        series.L0(0);
        series.K0(0f);
        series.U0(0);
        series.b1(0);
        series.V0(Paint.Align.RIGHT);
        series.c1(Paint.Align.RIGHT);
        series.N0(false,true);
        series.O0(2f);
        series.S(false);
        series.U(false);
        series.T(false);
        series.H(false);
        series.R(false);
        series.M0(context.getResources().getColor(R.color.white));
    }

    // Show the chart
    public void show() {
        series = new ChartSeries(label);
        renderer = new ChartConfig();
        renderer.a(series);
        currentSeries = createSeries(true);
        // Axis range starts at 0 on both axes, up to the maxX and maxY given to the constructor.
        styleSeries(currentSeries, 0, maxX, 0, maxY);
        chartView = ChartFactory.b(context, renderer, currentSeries);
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
        // The y upper bound is replaced on every update with the value passed in.
        currentSeries.X0(HR);
        startIndex = 0;
        this.offset = offset;
        renderer.e(series);
        int length = series.d();
        // Only up to maxX existing points are carried over, so the series stays within the x
        // range.
        if (length > maxX) {
            length = maxX;
        }
        for (int k = 0; k < length; k++) {
            // Every carried point moves one step right on x; x values are truncated to int.
            xValues[k] = (int) series.l(k) + 1;
            yValues[k] = (int) series.m(k);
        }
        // Points are copied out before series.b() and then passed back. The new pair (0, offset)
        // is passed to series.a first, ahead of the copied pairs.
        series.b();
        series.a(startIndex, this.offset);
        for (int k = 0; k < length; k++) {
            series.a(xValues[k], yValues[k]);
        }
        renderer.a(series);
        chartView.invalidate();
    }
}
