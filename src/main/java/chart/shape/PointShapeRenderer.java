/*
 * Draws each data point of an XY series as a small marker (circle, triangle, square, diamond,
 * cross or single pixel), and builds square tap targets around those points. drawSeries and
 * drawLegendShape both set the paint's fill or stroke style from the series renderer, then pick a
 * marker helper by point style. Every helper sizes its shape from markerSize, which the
 * constructor takes from the multi-series renderer. Screen coordinates arrive as flat x,y pairs,
 * which drawSeries and clickableAreasForPoints both walk two entries at a time.
 */
package chart.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.chart.ClickableArea;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A shape renderer to render charts with point shapes.
 *
 */

public class PointShapeRenderer extends XYChart {

  /**
   * Distance from the marker center that every helper uses (a circle's radius, a square's half
   * side); 3 holds only until the constructor replaces it with the renderer's point size.
   */
  private float markerSize = 3f;

  public PointShapeRenderer(XYMultipleSeriesDataset cfg, XYMultipleSeriesRenderer rCfg) {
    super(cfg, rCfg);
    markerSize = rCfg.getPointSize();
  }

  private void drawCircle(Canvas canvas, Paint paint, float x, float y) {
    canvas.drawCircle(x, y, markerSize, paint);
  }

  /**
   * Writes the four vertices top, left, bottom, right into arr, which must hold at least 8 floats,
   * then draws them as a path; with markerSize 3 at (50, 50) the points are (50,47), (47,50),
   * (50,53), (53,50).
   */
  private void drawDiamond(Canvas canvas, Paint paint, float[] arr, float x, float y) {
    arr[0] = x;
    arr[1] = y - markerSize;
    arr[2] = x - markerSize;
    arr[3] = y;
    arr[4] = x;
    arr[5] = y + markerSize;
    arr[6] = x + markerSize;
    arr[7] = y;

    drawPath(canvas, arr, paint, true);
  }

  private void drawSquare(Canvas canvas, Paint paint, float x, float y) {
    canvas.drawRect(x - markerSize, y - markerSize, x + markerSize, y + markerSize, paint);
  }

  /**
   * The apex sits 1.5 markerSize above the center and the base markerSize below it, so with
   * markerSize 4 at (20, 20) the vertices are (20,14), (16,24), (24,24); arr needs at least 6
   * floats.
   */
  private void drawTriangle(Canvas canvas, Paint paint, float[] arr, float x, float y) {
    arr[0] = x;
    arr[1] = y - markerSize - (markerSize / 2);
    arr[2] = x - markerSize;
    arr[3] = y + markerSize;
    arr[4] = x + markerSize;
    arr[5] = y + markerSize;

    drawPath(canvas, arr, paint, true);
  }

  /**
   * Two diagonals through the center; Canvas ignores the paint style for lines, so FILL and STROKE
   * draw the same cross.
   */
  private void drawCross(Canvas canvas, Paint paint, float x, float y) {
    canvas.drawLine(x - markerSize, y - markerSize, x + markerSize, y + markerSize, paint);
    canvas.drawLine(x + markerSize, y - markerSize, x - markerSize, y + markerSize, paint);
  }

  @Override
  public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer dp, float x, float y, int posn, Paint paint) {

    // dp must be an XYSeriesRenderer, or the cast throws ClassCastException.
    XYSeriesRenderer pt = (XYSeriesRenderer) dp;

    if (pt.isFillPoints())
      paint.setStyle(Paint.Style.FILL);
    else
      paint.setStyle(Paint.Style.STROKE);

    switch (pt.getPointStyle()) {

      case CIRCLE:
        // The legend marker is centered 10 px right of the given x, at the given y.
        drawCircle(canvas, paint, x + 10, y);
        break;

      case TRIANGLE:
        // A fresh buffer per call is enough here because a legend entry draws one marker.
        drawTriangle(canvas, paint, new float[3 * 2], x + 10, y);
        break;

      case SQUARE:
        drawSquare(canvas, paint, x + 10, y);
        break;

      case DIAMOND:
        drawDiamond(canvas, paint, new float[4 * 2], x + 10, y);
        break;

      case X:
        drawCross(canvas, paint, x + 10, y);
        break;

      case POINT:
        canvas.drawPoint(x + 10, y, paint);
        break;

    }
  }

  @Override
  public int getLegendShapeWidth(int index) {
    // The same width is reported for every series, whatever the index.
    return 10;
  }

  @Override
  protected ClickableArea[] clickableAreasForPoints(float[] pxs, double[] d, float zeroY, int startIndex, int endIndex) {

    int pxs_len = pxs.length;

    // One area per x,y pair, so pxs must have even length; for example 6 floats give 3 areas.
    ClickableArea[] bounds = new ClickableArea[pxs_len / 2];

    for (int i = 0; i < pxs_len; i += 2) {

      int paddingPx = mRenderer.getSelectableBuffer();

      // Each area is a square whose side is twice the selectable buffer, centered on the point:
      // with buffer 15 and a point at (100, 200) it spans 85..115 across and 185..215 down; d is
      // indexed the same way, so it supplies that point's x and y values.
      bounds[i / 2] = new ClickableArea(
        new RectF(
          pxs[i] - paddingPx,
          pxs[i + 1] - paddingPx,
          pxs[i] + paddingPx,
          pxs[i + 1] + paddingPx
        ),
        d[i],
        d[i + 1]
      );
    }

    return bounds;
  }

  @Override
  public void drawSeries(Canvas canvas, Paint points, float[] pxCoords, SimpleSeriesRenderer di, float zeroY, int startIndex, int endIndex) {

    XYSeriesRenderer pt = (XYSeriesRenderer) di;

    // Set before any drawing, so every marker of this series uses the series color.
    points.setColor(pt.getColor());

    if (pt.isFillPoints())
      points.setStyle(Paint.Style.FILL);
    else
      points.setStyle(Paint.Style.STROKE);

    // draws point shapes.

    int pxLength = pxCoords.length;

    switch (pt.getPointStyle()) {

      case CIRCLE:
        for (int i = 0; i < pxLength; i += 2) {
          drawCircle(canvas, points, pxCoords[i], pxCoords[i + 1]);
        }
        break;
      case X:
        for (int i = 0; i < pxLength; i += 2) {
          drawCross(canvas, points, pxCoords[i], pxCoords[i + 1]);
        }
        break;
      case TRIANGLE:

        // One buffer serves all triangles, because each call overwrites all six entries before
        // drawing.
        float[] arr = new float[3 * 2];

        for (int i = 0; i < pxLength; i += 2) {
          drawTriangle(canvas, points, arr, pxCoords[i], pxCoords[i + 1]);
        }
        break;
      case SQUARE:
        for (int i = 0; i < pxLength; i += 2) {
          drawSquare(canvas, points, pxCoords[i], pxCoords[i + 1]);
        }
        break;
      case DIAMOND:

        // arr is declared in the TRIANGLE case and stays in scope for later cases, but Java
        // requires this assignment when control jumps straight to DIAMOND.
        arr = new float[4 * 2];

        for (int i = 0; i < pxLength; i += 2) {
          drawDiamond(canvas, points, arr, pxCoords[i], pxCoords[i + 1]);
        }
        break;

      case POINT:
        // Draws every pair in a single call instead of looping.
        canvas.drawPoints(pxCoords, points);
        break;
    }
  }
}
