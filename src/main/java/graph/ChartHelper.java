package graph;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a treadmill program on a CombinedChart: one speed bar and one slope point per segment,
 * labelled along x. The screen highlights the running segment's bar itself (data index 1 = bars).
 */
public class ChartHelper {
    private final CombinedChart chart;
    private BarDataSet speedSet;
    private LineDataSet slopeSet;
    /** Set by hideSlopes; kept so that data set later stays hidden too. */
    private boolean slopesHidden;

    public ChartHelper(CombinedChart chart) {
        this.chart = chart;
    }

    /**
     * Shows the program: speeds (km/h) as bars, slopes as a line, one of each per x label.
     */
    public void setData(List<String> xLabels, List<Float> speeds, List<Integer> slopes, String speedLabel,
            String slopeLabel, int speedColor, int slopeColor) {
        List<BarEntry> bars = new ArrayList<BarEntry>();
        for (int i = 0; i < speeds.size(); i++) {
            bars.add(new BarEntry(i, speeds.get(i)));
        }
        List<Entry> points = new ArrayList<Entry>();
        for (int i = 0; i < slopes.size(); i++) {
            points.add(new Entry(i, slopes.get(i)));
        }
        speedSet = new BarDataSet(bars, speedLabel);
        speedSet.setColor(speedColor);
        slopeSet = new LineDataSet(points, slopeLabel);
        slopeSet.setColor(slopeColor);
        slopeSet.setVisible(!slopesHidden);

        CombinedData data = new CombinedData();
        data.setData(new LineData(slopeSet));
        data.setData(new BarData(speedSet));
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xLabels));
        chart.setData(data);
        chart.invalidate();
    }

    /** Puts the slope and speed now in force into the given segment's point and bar. */
    public void updateSegment(int segment, int slope, float speed) {
        if (speedSet == null || segment < 0 || segment >= speedSet.getEntryCount()) {
            return;
        }
        speedSet.getEntryForIndex(segment).setY(speed);
        if (segment < slopeSet.getEntryCount()) {
            slopeSet.getEntryForIndex(segment).setY(slope);
        }
        speedSet.notifyDataSetChanged();
        slopeSet.notifyDataSetChanged();
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /** Hides the slope line (treadmills without incline control), now or when data is set. */
    public void hideSlopes() {
        slopesHidden = true;
        if (slopeSet != null) {
            slopeSet.setVisible(false);
            chart.invalidate();
        }
    }
}
