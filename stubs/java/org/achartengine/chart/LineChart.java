// Replacement for achartengine's LineChart (org.achartengine.chart), written for this project from
// the app's calls; not the library's code.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Joins each series' points with a line, with the series' marker on each point. */
public class LineChart extends XYChart {
    private static final int LEGEND_WIDTH = 30;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        XYSeriesRenderer r = (XYSeriesRenderer) seriesRenderer;
        float oldWidth = paint.getStrokeWidth();
        paint.setColor(r.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.getLineWidth());
        // Only the line is stroked and yAxisValue goes unused, so no area below the line is ever
        // filled, unlike achartengine's LineChart, which fills down to that row when the series
        // renderer asks for a fill below the line.
        drawPath(canvas, points, paint, false);
        paint.setStrokeWidth(oldWidth);
        if (r.getPointStyle() != null) {
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int i = 0; i + 1 < points.length; i += 2) {
                drawMarker(canvas, paint, r.getPointStyle(), points[i], points[i + 1]);
            }
        }
    }

    /** One marker of the given style centred on (x, y), sized by the renderer's point size. */
    private void drawMarker(Canvas canvas, Paint paint, PointStyle style, float x, float y) {
        float s = mRenderer.getPointSize();
        switch (style) {
            case CIRCLE:
                canvas.drawCircle(x, y, s, paint);
                break;
            case SQUARE:
                canvas.drawRect(x - s, y - s, x + s, y + s, paint);
                break;
            case TRIANGLE:
                drawPath(canvas, new float[] {x, y - s * 1.5f, x - s, y + s, x + s, y + s}, paint, true);
                break;
            case DIAMOND:
                drawPath(canvas, new float[] {x, y - s, x - s, y, x, y + s, x + s, y}, paint, true);
                break;
            case X:
                canvas.drawLine(x - s, y - s, x + s, y + s, paint);
                canvas.drawLine(x + s, y - s, x - s, y + s, paint);
                break;
            case POINT:
                canvas.drawPoint(x, y, paint);
                break;
        }
    }

    @Override
    protected ClickableArea[] clickableAreasForPoints(float[] points, double[] values, float yAxisValue,
            int seriesIndex, int startIndex) {
        int b = mRenderer.getSelectableBuffer();
        ClickableArea[] areas = new ClickableArea[points.length / 2];
        for (int i = 0; i + 1 < points.length; i += 2) {
            areas[i / 2] = new ClickableArea(new RectF(points[i] - b, points[i + 1] - b,
                    points[i] + b, points[i + 1] + b), values[i], values[i + 1]);
        }
        return areas;
    }

    @Override
    public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
            int seriesIndex, Paint paint) {
        XYSeriesRenderer r = (XYSeriesRenderer) renderer;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x, y, x + LEGEND_WIDTH, y, paint);
        if (r.getPointStyle() != null) {
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            drawMarker(canvas, paint, r.getPointStyle(), x + LEGEND_WIDTH / 2f, y);
        }
    }

    @Override
    public int getLegendShapeWidth(int seriesIndex) {
        return LEGEND_WIDTH;
    }
}
