// Replacement for achartengine's XYSeries (org.achartengine.model), written for this project from
// the app's calls; not the library's code.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled series of (x, y) points, kept in the order they were added. */
public class XYSeries {
    private final String title;
    private final List<Double> xs = new ArrayList<Double>();
    private final List<Double> ys = new ArrayList<Double>();

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void add(double x, double y) {
        xs.add(x);
        ys.add(y);
    }

    public synchronized void clear() {
        xs.clear();
        ys.clear();
    }

    public synchronized int getItemCount() {
        return xs.size();
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }
}
