// Replacement for achartengine's PointStyle (org.achartengine.chart), written for this project from
// the app's calls; not the library's code.
package org.achartengine.chart;

/** The marker shapes a series can draw on its points. */
public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
