// Replacement for achartengine's XYChart (org.achartengine.chart), written for this project from
// the app's calls; not the library's code.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An x/y chart: draws margins, background, grid, axes, labels, titles and legend, maps each series
 * to screen points and hands them to the subclass to draw.
 */
public abstract class XYChart {
    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    /** The clickable areas of each drawn series, from the last draw. */
    protected final List<ClickableArea[]> clickableAreas = new ArrayList<ClickableArea[]>();
    /** The plot area of the last draw, in px. */
    private final RectF plot = new RectF();

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** Draws the chart into the box (x, y, width, height) of the canvas. */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        paint.setAntiAlias(true);
        int[] m = r.getMargins();
        float legendHeight = r.isShowLegend() ? r.getLabelsTextSize() * 2 : 0;
        float left = x + m[1];
        float top = y + m[0];
        float right = x + width - m[3];
        float bottom = y + height - m[2] - legendHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        plot.set(left, top, right, bottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(x, y, x + width, top, paint);
        canvas.drawRect(x, bottom, x + width, y + height, paint);
        canvas.drawRect(x, top, left, bottom, paint);
        canvas.drawRect(right, top, x + width, bottom, paint);
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }

        double[] range = range();
        double xScale = (right - left) / (range[1] - range[0]);
        double yScale = (bottom - top) / (range[3] - range[2]);

        // grid and labels
        paint.setStrokeWidth(1f);
        paint.setTextSize(r.getLabelsTextSize());
        // Exactly getXLabels() labels are placed, evenly spaced from the range's min to its max,
        // so a range of 0 to 10 with 4 labels gives 0, 3.3, 6.7 and 10; achartengine instead
        // rounds to nice steps, so its label count is only approximate.
        int xLabels = r.getXLabels();
        for (int i = 0; i < xLabels; i++) {
            double v = xLabels == 1 ? range[0] : range[0] + i * (range[1] - range[0]) / (xLabels - 1);
            float px = (float) (left + (v - range[0]) * xScale);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(px, top, px, bottom, paint);
            }
            if (r.isShowLabels()) {
                paint.setColor(r.getLabelsColor());
                paint.setTextAlign(r.getXLabelsAlign());
                canvas.drawText(label(v), px, bottom + r.getLabelsTextSize() + 2, paint);
            }
        }
        int yLabels = r.getYLabels();
        float yAnchor = r.getYLabelsAlign() == Paint.Align.RIGHT ? left - 4
                : r.getYLabelsAlign() == Paint.Align.LEFT ? x + 2 : (x + left) / 2;
        for (int i = 0; i < yLabels; i++) {
            double v = yLabels == 1 ? range[2] : range[2] + i * (range[3] - range[2]) / (yLabels - 1);
            float py = (float) (bottom - (v - range[2]) * yScale);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
            }
            if (r.isShowLabels()) {
                paint.setColor(r.getLabelsColor());
                paint.setTextAlign(r.getYLabelsAlign());
                canvas.drawText(label(v), yAnchor, py + r.getLabelsTextSize() / 3, paint);
            }
        }
        if (r.isShowAxes()) {
            paint.setColor(r.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        // titles
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        float axisTitleSize = r.getAxisTitleTextSize();
        if (axisTitleSize > 0) {
            paint.setTextSize(axisTitleSize);
            if (!isEmpty(r.getXTitle())) {
                canvas.drawText(r.getXTitle(), (left + right) / 2,
                        bottom + r.getLabelsTextSize() + axisTitleSize + 4, paint);
            }
            if (!isEmpty(r.getYTitle())) {
                canvas.save();
                canvas.rotate(-90, x + axisTitleSize, (top + bottom) / 2);
                canvas.drawText(r.getYTitle(), x + axisTitleSize, (top + bottom) / 2, paint);
                canvas.restore();
            }
        }
        if (r.getChartTitleTextSize() > 0 && !isEmpty(r.getChartTitle())) {
            paint.setTextSize(r.getChartTitleTextSize());
            canvas.drawText(r.getChartTitle(), x + width / 2f, y + r.getChartTitleTextSize(), paint);
        }

        // series
        clickableAreas.clear();
        int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        float zeroY = (float) Math.max(top, Math.min(bottom, bottom + range[2] * yScale));
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // No value text is drawn beside the points, while achartengine writes each point's value
        // when the series renderer is set to display chart values.
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            float[] points;
            double[] values;
            synchronized (series) {
                int n = series.getItemCount();
                points = new float[n * 2];
                values = new double[n * 2];
                for (int k = 0; k < n; k++) {
                    values[2 * k] = series.getX(k);
                    values[2 * k + 1] = series.getY(k);
                    points[2 * k] = (float) (left + (values[2 * k] - range[0]) * xScale);
                    points[2 * k + 1] = (float) (bottom - (values[2 * k + 1] - range[2]) * yScale);
                }
            }
            if (points.length == 0) {
                continue;
            }
            SimpleSeriesRenderer sr = r.getSeriesRendererAt(i);
            paint.setStyle(Paint.Style.STROKE);
            drawSeries(canvas, paint, points, sr, zeroY, i, 0);
            clickableAreas.add(clickableAreasForPoints(points, values, zeroY, i, 0));
        }
        canvas.restore();

        // legend: shape and title of each series along the bottom
        if (r.isShowLegend()) {
            // All legend entries go on one row that runs past the right edge when too long,
            // whereas achartengine wraps its legend onto new rows.
            float cx = left;
            float cy = y + height - legendHeight / 2;
            paint.setTextSize(r.getLabelsTextSize());
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < count; i++) {
                SimpleSeriesRenderer sr = r.getSeriesRendererAt(i);
                paint.setColor(sr.getColor());
                paint.setStrokeWidth(1f);
                drawLegendShape(canvas, sr, cx, cy, i, paint);
                cx += getLegendShapeWidth(i) + 5;
                String title = mDataset.getSeriesAt(i).getTitle();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(r.getLabelsColor());
                canvas.drawText(title == null ? "" : title, cx, cy + r.getLabelsTextSize() / 3, paint);
                cx += paint.measureText(title == null ? "" : title) + 15;
            }
        }
    }

    /** Moves the axis ranges by a drag of (dx, dy) px on the last drawn plot, per the pan flags. */
    public void pan(float dx, float dy) {
        if (plot.isEmpty()) {
            return;
        }
        double[] range = range();
        if (mRenderer.isPanXEnabled()) {
            double d = -dx / plot.width() * (range[1] - range[0]);
            mRenderer.setXAxisMin(range[0] + d);
            mRenderer.setXAxisMax(range[1] + d);
        }
        if (mRenderer.isPanYEnabled()) {
            double d = dy / plot.height() * (range[3] - range[2]);
            mRenderer.setYAxisMin(range[2] + d);
            mRenderer.setYAxisMax(range[3] + d);
        }
    }

    /** {minX, maxX, minY, maxY}: the renderer's range where set, else the data's. */
    private double[] range() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries s = mDataset.getSeriesAt(i);
            synchronized (s) {
                for (int k = 0; k < s.getItemCount(); k++) {
                    minX = Math.min(minX, s.getX(k));
                    maxX = Math.max(maxX, s.getX(k));
                    minY = Math.min(minY, s.getY(k));
                    maxY = Math.max(maxY, s.getY(k));
                }
            }
        }
        double[] range = {
                pick(mRenderer.getXAxisMin(), minX, 0), pick(mRenderer.getXAxisMax(), maxX, 1),
                pick(mRenderer.getYAxisMin(), minY, 0), pick(mRenderer.getYAxisMax(), maxY, 1)};
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }

    private static double pick(double set, double data, double none) {
        if (!Double.isNaN(set)) {
            return set;
        }
        return Math.abs(data) == Double.MAX_VALUE ? none : data;
    }

    private static String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Draws the points (x,y pairs in px) as a polygon or an open line. */
    protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
        if (points.length < 2) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (circular) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Draws one series. points holds x,y pairs in px; yAxisValue is the px row of y = 0 (clamped to
     * the plot).
     */
    public abstract void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex);

    /** The touch boxes of the points; values holds the x,y values matching points. */
    protected abstract ClickableArea[] clickableAreasForPoints(float[] points, double[] values,
            float yAxisValue, int seriesIndex, int startIndex);

    /** Draws the series' legend mark starting at x, centred on y. */
    public abstract void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
            int seriesIndex, Paint paint);

    /** The width in px of the series' legend mark. */
    public abstract int getLegendShapeWidth(int seriesIndex);
}
