// Replacement for achartengine's GraphicalView (org.achartengine), written for this project from
// the app's calls; not the library's code.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** A view that draws a chart over its whole area (less padding); a drag pans it where enabled. */
public class GraphicalView extends View {
    private final XYChart chart;
    private final Paint paint = new Paint();
    private float lastX;
    private float lastY;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer r = chart.getRenderer();
        if (!r.isPanXEnabled() && !r.isPanYEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                chart.pan(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
