// Replacement for achartengine's SimpleSeriesRenderer (org.achartengine.renderer), written for this
// project from the app's calls; not the library's code.
package org.achartengine.renderer;

import android.graphics.Color;

/** How one series is drawn: its colour. */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
