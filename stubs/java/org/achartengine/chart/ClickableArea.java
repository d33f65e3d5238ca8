// Replacement for achartengine's ClickableArea (org.achartengine.chart), written for this project
// from the app's calls; not the library's code.
package org.achartengine.chart;

import android.graphics.RectF;

/** The screen box around one drawn point, with the point's values. */
public class ClickableArea {
    final RectF rect;
    final double x;
    final double y;

    public ClickableArea(RectF rect, double x, double y) {
        this.rect = rect;
        this.x = x;
        this.y = y;
    }
}
