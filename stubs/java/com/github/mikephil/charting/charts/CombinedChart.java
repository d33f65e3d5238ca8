// Replacement for MPAndroidChart's CombinedChart (com.github.mikephil.charting.charts), written for
// this project from the app's calls; not the library's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws bar data and line data over one x axis and one value axis, with a legend. A highlighted
 * bar is darkened; a highlighted line value gets a vertical marker line.
 */
public class CombinedChart extends View {
    /**
     * The bar width is fixed here at 0.8 x units, while MPAndroidChart reads it from
     * BarData.setBarWidth, which defaults to 0.85.
     */
    private static final float BAR_WIDTH = 0.8f;
    private static final int Y_LABELS = 5;

    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CombinedData data;
    private Highlight highlight;

    public CombinedChart(Context context) {
        this(context, null);
    }

    /**
     * No touch handling is set up in this stub, so taps and drags neither highlight nor pan or
     * zoom as they do in MPAndroidChart, and highlights come only from highlightValue.
     */
    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    /** Ranges are found from the entries at each draw, so nothing kept needs recomputing. */
    public void notifyDataSetChanged() {
    }

    public CombinedData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * Highlights the value the highlight names, or nothing when it is null or names no value.
     * No value-selected listener exists here, so callListener has nothing to call.
     */
    public void highlightValue(Highlight highlight, boolean callListener) {
        this.highlight = highlight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, unlike MPAndroidChart, which draws its no-data
        // text.
        if (data == null) {
            return;
        }
        float textSize = 10 * density;
        paint.setTextSize(textSize);
        float left = getPaddingLeft() + 30 * density;
        float right = getWidth() - getPaddingRight() - 10 * density;
        float top = getPaddingTop() + 8 * density;
        float bottom = getHeight() - getPaddingBottom() - textSize * 3.5f;
        if (right <= left || bottom <= top) {
            return;
        }

        // ranges over the visible sets: x from half a bar before the first value to half after the
        // last, y from 0 (or the lowest value) to 10 % above the highest
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = 0;
        for (DataSet<? extends Entry> set : visibleSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        minX -= 0.5f;
        maxX += 0.5f;
        maxY = maxY <= minY ? minY + 1 : maxY + (maxY - minY) * 0.1f;
        float xScale = (right - left) / (maxX - minX);
        float yScale = (bottom - top) / (maxY - minY);

        // value grid and labels
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The stub always draws five value labels formatted with one decimal, while MPAndroidChart
        // takes the label count and formatter from its YAxis objects.
        for (int i = 0; i < Y_LABELS; i++) {
            float v = minY + i * (maxY - minY) / (Y_LABELS - 1);
            float py = bottom - (v - minY) * yScale;
            paint.setColor(Color.argb(60, 128, 128, 128));
            canvas.drawLine(left, py, right, py, paint);
            paint.setColor(Color.GRAY);
            canvas.drawText(String.format(Locale.US, "%.1f", v), left - 4 * density,
                    py + textSize / 3, paint);
        }
        canvas.drawLine(left, bottom, right, bottom, paint);

        // x labels, thinned so they do not overlap
        paint.setTextAlign(Paint.Align.CENTER);
        int step = Math.max(1, (int) Math.ceil(textSize * 2.5f / xScale));
        for (int x = (int) Math.ceil(minX); x <= maxX; x += step) {
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), left + (x - minX) * xScale,
                    bottom + textSize * 1.3f, paint);
        }

        // bars: the visible sets share each x slot side by side
        BarData barData = data.getBarData();
        if (barData != null) {
            int shown = 0;
            for (int s = 0; s < barData.getDataSetCount(); s++) {
                if (barData.getDataSetByIndex(s).isVisible()) {
                    shown++;
                }
            }
            // Visible bar sets are placed side by side in each x slot automatically here; in
            // MPAndroidChart, sets at the same x overlap unless BarData.groupBars is called.
            float slot = BAR_WIDTH / Math.max(1, shown);
            int n = 0;
            paint.setStyle(Paint.Style.FILL);
            for (int s = 0; s < barData.getDataSetCount(); s++) {
                BarDataSet set = barData.getDataSetByIndex(s);
                if (!set.isVisible()) {
                    continue;
                }
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float x0 = e.getX() - BAR_WIDTH / 2 + n * slot;
                    float l = left + (x0 - minX) * xScale;
                    float r = left + (x0 + slot - minX) * xScale;
                    float yTop = bottom - (Math.max(e.getY(), 0) - minY) * yScale;
                    float yBottom = bottom - (Math.min(e.getY(), 0) - minY) * yScale;
                    paint.setColor(set.getColor());
                    canvas.drawRect(l, yTop, r, yBottom, paint);
                    if (isHighlighted(barData, s, e)) {
                        paint.setColor(Color.argb(110, 0, 0, 0));
                        canvas.drawRect(l, yTop, r, yBottom, paint);
                    }
                }
                n++;
            }
        }

        // lines with a dot on each value
        LineData lineData = data.getLineData();
        if (lineData != null) {
            for (int s = 0; s < lineData.getDataSetCount(); s++) {
                LineDataSet set = lineData.getDataSetByIndex(s);
                if (!set.isVisible() || set.getEntryCount() == 0) {
                    continue;
                }
                Path path = new Path();
                paint.setColor(set.getColor());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float px = left + (e.getX() - minX) * xScale;
                    float py = bottom - (e.getY() - minY) * yScale;
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(px, py, 3 * density, paint);
                    if (isHighlighted(lineData, s, e)) {
                        paint.setStrokeWidth(density);
                        canvas.drawLine(px, top, px, bottom, paint);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                canvas.drawPath(path, paint);
                paint.setStrokeWidth(1);
            }
        }

        // legend: a colour square and the label of each visible set
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        float lx = left;
        float ly = getHeight() - getPaddingBottom() - textSize * 0.8f;
        for (DataSet<? extends Entry> set : visibleSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(lx, ly - textSize * 0.8f, lx + textSize * 0.8f, ly, paint);
            lx += textSize * 1.2f;
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(Color.GRAY);
            canvas.drawText(label, lx, ly, paint);
            lx += paint.measureText(label) + textSize * 1.5f;
        }
    }

    /** Whether the highlight names this entry of set index s of the given data. */
    private boolean isHighlighted(ChartData<?> of, int s, Entry e) {
        return highlight != null && data.getDataByIndex(highlight.getDataIndex()) == of
                && highlight.getDataSetIndex() == s && highlight.getX() == e.getX();
    }

    private List<DataSet<? extends Entry>> visibleSets() {
        List<DataSet<? extends Entry>> sets = new ArrayList<DataSet<? extends Entry>>();
        ChartData<?>[] all = {data.getBarData(), data.getLineData()};
        for (ChartData<?> d : all) {
            if (d == null) {
                continue;
            }
            for (int s = 0; s < d.getDataSetCount(); s++) {
                DataSet<? extends Entry> set = d.getDataSetByIndex(s);
                if (set.isVisible()) {
                    sets.add(set);
                }
            }
        }
        return sets;
    }
}
