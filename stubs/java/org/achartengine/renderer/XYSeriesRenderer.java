// Replacement for achartengine's XYSeriesRenderer (org.achartengine.renderer), written for this
// project from the app's calls; not the library's code.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** How one x/y series is drawn: line width and an optional marker on each point. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle;
    private boolean fillPoints;
    private float lineWidth = 1f;

    /** The marker drawn on each point; null draws none. */
    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
