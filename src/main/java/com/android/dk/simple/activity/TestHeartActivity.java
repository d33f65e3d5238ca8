/*
 * Measures heart rate from a fingertip held over the camera with the torch on. Each preview
 * frame's average brightness is compared with the mean of the last four readings, and each drop
 * below that mean counts one beat. Once two or more seconds have passed, the beat count becomes
 * beats per minute, and the last three accepted values are averaged. The start button opens the
 * camera and starts two timers: a 40 ms timer posts message 1 to draw a scrolling pulse chart, and
 * a re-armed one-second timer posts message 2, which advances the progress ring until
 * measureDuration and then saves any rate above 30. The camera callback and the UI handler share
 * state through static fields; onPause ends a session and onResume starts a fresh one.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.database.SportDataDao;

import org.achartengine.chart.PointStyle;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import com.android.dk.simple.R;
import com.android.dk.simple.views.RecordAdapter;
import com.android.dk.simple.views.RoundProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.PermissionHelper;
import app.util.TitleBar;
import app.util.YuvUtils;

public class TestHeartActivity extends Activity {

    /**
     * 1 means no beat is waiting for the chart; the preview callback sets it to 0 on a beat, and
     * updateChart sets it back to 1 after restarting the waveform.
     */
    private static double pulseFlag = 1;
    /**
     * Lets only one preview frame be processed at a time; every return after acquiring it must
     * clear it, or all later frames are dropped.
     */
    private static final AtomicBoolean frameBusy = new AtomicBoolean(false);
    private static SurfaceView previewView = null;
    private static SurfaceHolder previewHolder = null;
    /**
     * Opened in startMeasuring and released in stopMeasuring or onPause; null whenever no session
     * is running.
     */
    private static Camera camera = null;

    /** 图表线程 */
    private Timer sampleTimer = null;
    /**
     * Posts message 1 to uiHandler every 40 ms so the chart advances on the main thread.
     */
    private TimerTask sampleTask = null;

    /** 图表的数据序列 */
    private XYSeries chartSeries;
    /** 图表data(即图表里由数字展示的那些线条) */
    private XYMultipleSeriesDataset chartDataset;
    private GraphicalView chartView;
    /** 图表的 标题，xy轴，大小等之类的的配置 */
    private XYMultipleSeriesRenderer chartRenderer;
    private Context appContext;
    /**
     * Y value of the next chart point: a waveTemplate entry while a pulse is being drawn,
     * otherwise the flat baseline 10.
     */
    double sampleInterval;
    /**
     * GREEN while brightness is above the recent mean, RED while below; only a change into RED
     * counts a beat.
     */
    public enum Trend {GREEN, RED;}
    private static Trend currentTrend = Trend.GREEN;

    /**
     * Last frame brightness; updateChart treats values under 200 as no finger on the lens.
     */
    private static int currentPixel = 0;
    /**
     * Position in waveTemplate: 0 restarts the pulse shape, and 20 means the shape is finished and
     * the baseline is drawn.
     */
    private static int sampleIndex = 0;
    /** 图表序列的标题 */
    private String seriesTitle = "";


    private static TextView heartRateView = null;
    private static TextView pixelView = null;
    private static TextView beatView = null;
    /**
     * Last four brightness readings; zero slots count as not yet filled and are left out of the
     * mean.
     */
    private static final int[] pixelRing = new int[4];
    private static int pixelRingIndex = 0;
    private static int rateRingIndex = 0;
    /**
     * Last three accepted bpm estimates; zero slots are skipped, so the first estimate is averaged
     * on its own.
     */
    private static final int[] rateRing = new int[3];
    /** 心跳数目 */
    private static double beatCount = 0;
    /**
     * Start of the current beat-counting window; reset after every estimate or rejected estimate.
     */
    private static long measureStartTime = 0;

    TextView bpmView, statusView;
    LinearLayout chartContainer;
    Typeface typeface;
    RoundProgressBar heartProgress;

    /**
     * Scratch buffers used to copy up to 300 chart points while the series is rebuilt.
     */
    int[] xValues = new int[300];
    int[] yValues = new int[300];
    private int sampleCount = -1;

    /**
     * Entries 0 to 19 are the drawn pulse shape, with values from 6 to 14 around the baseline 10;
     * entry 20 is reused by updateChart as a counter of no-finger beats.
     */
    int[] waveTemplate = {9, 10, 11, 12, 13, 14, 13, 12, 11, 10, 9, 8, 7, 6, 7, 8, 9, 10, 11, 10, 10};

    /**
     * True from a start tap until stopMeasuring; it decides whether the button starts or stops a
     * session.
     */
    boolean measuring = false;
    private Timer elapsedTimer = null;
    private TimerTask elapsedTask = null;
    private int elapsedSeconds = 0;
    /**
     * Session length in seconds, also used as the progress ring's maximum.
     */
    private int measureDuration = 20;
    private int heartRate = 0;
    /**
     * Records in onPause whether a session was running, so onResume can start a new one.
     */
    private boolean resumeMeasuring = false;

    int pendingCount = 0;

    ScrollView scrollView;
    private ListView recordList;
    private RecordAdapter recordAdapter;
    ArrayList<HashMap<String, Object>> historyItems = null;

    TextView startButton;

    /**
     * Timer threads post here so that all view changes run on the main thread: what 1 draws a
     * chart point, what 2 is a one-second tick.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    updateChart();
                    break;
                case 2:
                    // elapsedSeconds rises by exactly one per tick, so equality ends the session
                    // after measureDuration ticks; any other value re-arms the timer.
                    if (elapsedSeconds == measureDuration) {
                        stopTimers();
                        heartProgress.setValue(measureDuration);
                        statusView.setText(getResources().getString(R.string.HR_Measure_finish));

                        // The frame callback only accepts rates from 30 to 180, so 0 or lower
                        // means no valid reading was made and nothing is stored.
                        if (heartRate > 30) {
                            new SportDataDao().insertHeartHistory(DateUtils.getCurrentDateTime(), String.valueOf(heartRate));
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("startTime", DateUtils.getCurrentDateTime());
                            map.put("heart", String.valueOf(heartRate));
                            // Newest entry goes at index 0. The list is resized because it sits
                            // inside a ScrollView.
                            historyItems.add(0, map);
                            recordAdapter.notifyDataSetChanged();
                            fitListHeight(recordList);
                            scrollView.smoothScrollTo(0, 0);
                        }

                        stopMeasuring();
                    } else {
                        setHeartRateText(String.valueOf(heartRate));
                        heartProgress.setValue(elapsedSeconds);
                        // The elapsed task is scheduled once, not repeatedly, so each tick must
                        // schedule the next.
                        startElapsedTimer();
                    }
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * The callbacks do nothing; the camera is attached to the holder in startMeasuring.
     */
    private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops only the elapsed-time timer; the chart timer and camera are stopped in stopMeasuring,
     * so both calls are made when a session ends.
     */
    private void stopTimers() {
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
            elapsedTimer = null;
        }
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
    }

    /** Picks the smallest supported preview size that fits within the given width and height */
    private static Camera.Size pickPreviewSize(int minW, int minH, Camera.Parameters p) {
        // Stays null when no supported size fits; the caller then keeps the camera's default size.
        // Example with the bounds 200x200: 176x144 and 160x120 both fit, and 160x120 wins because
        // 19200 is less than 25344.
        Camera.Size best = null;
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            if (s.width <= minW && s.height <= minH) {
                if (best == null || (s.width * s.height) < (best.width * best.height)) {
                    best = s;
                }
            }
        }
        return best;
    }

    private void initViews() {
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.HR_Measure);
        titleBar.setRightIcon(R.drawable.activity_sport_testheart_iocn_help);

        bpmView = (TextView) findViewById(R.id.schedule_size);
        scrollView = (ScrollView) findViewById(R.id.acv_scrool);
        statusView = (TextView) findViewById(R.id.status);
        recordList = (ListView) findViewById(R.id.historylist);
        heartProgress = (RoundProgressBar) findViewById(R.id.roundbar);

        RelativeLayout layoutRoundbar = (RelativeLayout) findViewById(R.id.layout_heartbeat);
        RelativeLayout.LayoutParams RoundLayParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The ring is 60% of the screen width, with the division done first: a width of 1080 gives
        // 108 * 6 = 648 pixels.
        RoundLayParam.height = AppUtils.getScreenWidth(this) / 10 * 6;
        RoundLayParam.width = AppUtils.getScreenWidth(this) / 10 * 6;
        RoundLayParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        heartProgress.setLayoutParams(RoundLayParam);

        heartProgress.setMax(measureDuration);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        bpmView.setTypeface(typeface);
        setHeartRateText(String.valueOf(0));

        // Loaded once; this same list backs the adapter, and later results are inserted into it
        // directly.
        historyItems = new SportDataDao().getHeartHistory();
        recordAdapter = new RecordAdapter(this, historyItems);
        recordList.setAdapter(recordAdapter);
        fitListHeight(recordList);
        scrollView.smoothScrollTo(0, 0);

        appContext = getApplicationContext();
        chartContainer = (LinearLayout) this.findViewById(R.id.chart_container);

        heartRateView = (TextView) this.findViewById(R.id.text);
        pixelView = (TextView) this.findViewById(R.id.text1);
        beatView = (TextView) this.findViewById(R.id.text2);
        previewView = (SurfaceView) this.findViewById(R.id.preview);
        startButton = (TextView) this.findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!measuring) {
                    // On runtime-permission systems a tap without camera permission only asks for
                    // it; measuring starts only on a tap made after permission is granted.
                    if (PermissionHelper.requiresRuntimePermission()) {
                        boolean cam = PermissionHelper.getInstance(getApplicationContext()).isPermissionGranted("android.permission.CAMERA");
                        if (!cam) {
                            PermissionHelper.getInstance(getApplicationContext()).requestPermissionIfNeeded(TestHeartActivity.this, "android.permission.CAMERA");
                        }
                        if (cam) {
                            measuring = true;
                            startMeasuring();
                            startButton.setText(getResources().getString(R.string.HR_Measure_stop));
                        }
                    } else {
                        measuring = true;
                        startMeasuring();
                        startButton.setText(getResources().getString(R.string.HR_Measure_stop));
                    }
                } else {
                    // A manual stop saves a valid rate just like a finished session, but resets
                    // the ring and the bpm text to 0.
                    stopTimers();
                    heartProgress.setValue(0);
                    statusView.setText(getResources().getString(R.string.HR_Measure_finish));
                    setHeartRateText(String.valueOf(0));
                    if (heartRate > 30) {
                        new SportDataDao().insertHeartHistory(DateUtils.getCurrentDateTime(), String.valueOf(heartRate));
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("startTime", DateUtils.getCurrentDateTime());
                        map.put("heart", String.valueOf(heartRate));
                        historyItems.add(0, map);
                        recordAdapter.notifyDataSetChanged();
                        fitListHeight(recordList);
                        scrollView.smoothScrollTo(0, 0);
                    }
                    stopMeasuring();
                }
            }
        });
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    /**
     * Called at every session start; stopMeasuring removes the chart view, so only one chart is
     * shown at a time.
     */
    private void initChart() {
        chartSeries = new XYSeries(seriesTitle);
        chartDataset = new XYMultipleSeriesDataset();
        chartDataset.addSeries(chartSeries);

        chartRenderer = this.buildRenderer(Color.TRANSPARENT, PointStyle.CIRCLE, true);
        // X spans 0 to 300 to match the point cap in updateChart; Y spans 4 to 16, which holds the
        // template values and the baseline 10.
        this.configureChart(chartRenderer, "X", "Y", 0, 300, 4, 16, Color.TRANSPARENT, Color.WHITE);

        // 将所有的数据和配置文件包含到chart示图里
        chartView = ChartFactory.getLineChartView(appContext, chartDataset, chartRenderer);
        chartContainer.addView(chartView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }


    /**
     * 预览界面的   监听设置   回调
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            Objects.requireNonNull(data);
            Camera.Parameters params = cam.getParameters();
            Camera.Size sz = params.getPreviewSize();
            Objects.requireNonNull(sz);
            // If a frame is still being processed, the new frame is dropped rather than queued.
            if (!frameBusy.compareAndSet(false, true)) return;

            final int width = sz.width;
            final int height = sz.height;
            int brightness = YuvUtils.getAverageBrightness(data.clone(), width, height);
            currentPixel = brightness;
            pixelView.setText("像素值:"+String.valueOf(brightness));
            // A fully dark or fully saturated frame carries no pulse signal, so it is skipped
            // without touching the ring.
            if ((brightness == 0) || (brightness == 255)) {

                frameBusy.set(false);
                return;
            }

            // Mean of the non-zero ring entries. With an empty ring the mean is 0, so the first
            // valid frame reads as GREEN.
            int averagePixel = 0;
            int pixelSum = 0;
            int samples = 0;

            for (int i = 0; i < pixelRing.length; ++i) {
                if (pixelRing[i] > 0) {
                    pixelSum += pixelRing[i];
                    samples++;
                }
            }

            if (samples > 0) {
                averagePixel = pixelSum / samples;
            }

            Trend newTrend = currentTrend;
            // A beat is counted only on the change from GREEN to RED, not on every frame below the
            // mean.
            if (brightness < averagePixel) {
                newTrend = Trend.RED;
                if (newTrend != currentTrend) {
                    beatCount++;
                    pulseFlag = 0;
                    beatView.setText("脉冲:"+String.valueOf(beatCount));
                }
            } else if (brightness > averagePixel) {
                newTrend = Trend.GREEN;
            }

            // The index wraps before the write, so the four slots are overwritten in turn.
            if (pixelRingIndex == 4) {
                pixelRingIndex = 0;
            }
            pixelRing[pixelRingIndex] = brightness;
            pixelRingIndex++;

            if (newTrend != currentTrend) {
                currentTrend = newTrend;
            }

            double totalTimeInSecs = (System.currentTimeMillis() - measureStartTime) / 1000d;
            if (totalTimeInSecs >= 2) {
                // Example: 3 beats in a 2.5 s window gives 3 / 2.5 * 60 = 72 bpm.
                int beatsPerMinute = (int) ((beatCount / totalTimeInSecs) * 60d);
                // Rates outside 30 to 180, or a frame under 200 brightness (finger not lit),
                // discard the window and restart counting; rateRing keeps its values.
                if ((beatsPerMinute < 30 || beatsPerMinute > 180) || brightness < 200) {
                    measureStartTime = System.currentTimeMillis();
                    beatCount = 0;
                    frameBusy.set(false);
                    return;
                }

                if (rateRingIndex == 3) {
                    rateRingIndex = 0;
                }

                rateRing[rateRingIndex] = beatsPerMinute;
                rateRingIndex++;

                int beatsPerMinuteSum = 0;
                int beatsPerMinuteSamples = 0;

                for (int i = 0; i < rateRing.length; ++i) {
                    if (rateRing[i] > 0) {
                        beatsPerMinuteSum += rateRing[i];
                        beatsPerMinuteSamples++;
                    }
                }
                // The value just stored is at least 30, so the divisor is at least 1. Example:
                // ring 72, 78, 0 gives 150 / 2 = 75.
                heartRate = (beatsPerMinuteSum / beatsPerMinuteSamples);
                heartRateView.setText("心率:"+String.valueOf(heartRate)+"  :"+String.valueOf(rateRing.length)+"    "+String.valueOf(rateRingIndex)+"    "+ String.valueOf(beatsPerMinuteSum)+"    "+ String.valueOf(beatsPerMinuteSamples));
                measureStartTime = System.currentTimeMillis();
                beatCount = 0;
            }

            frameBusy.set(false);
        }
    };

    /**
     * Resets counters and timers before opening the camera. If any camera step throws, a toast is
     * shown, but the timers and chart still start.
     */
    private void startMeasuring() {
        if (sampleTimer == null)
            sampleTimer = new Timer();
        if (sampleTask != null) {
            sampleTask.cancel();
            sampleTask = null;
        }
        sampleTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                if (uiHandler != null) uiHandler.sendMessage(message);
            }
        };
        //开始执行计时程序
        sampleTimer.schedule(sampleTask, 2, 40);

        elapsedSeconds = 0;
        heartRate = 0;
        Arrays.fill(rateRing, 0);
        rateRingIndex = 0;
        beatCount = 0;
        startElapsedTimer();
        measureStartTime = System.currentTimeMillis();
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // The torch lights the fingertip so that brightness changes follow blood flow.
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            // request the smallest supported preview size within 200x200
            Camera.Size small = pickPreviewSize(200, 200, p);
            if (small != null) {
                p.setPreviewSize(small.width, small.height);
            }
            camera.setParameters(p);
            camera.startPreview();
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallback(previewCallback);
        } catch (Throwable t) {
            DKApplication.showToast(getResources().getString(R.string.HR_camera_error));
        }

        initChart();

    }

    /**
     * Cancels any pending tick before scheduling a new one, so at most one tick is waiting at any
     * time.
     */
    private void startElapsedTimer() {
        if (elapsedTimer == null)
            elapsedTimer = new Timer();
        if (elapsedTask != null) {
            elapsedTask.cancel();
            elapsedTask = null;
        }
        elapsedTask = new TimerTask() {
            public void run() {
                // Runs on the timer thread; the handler reads the updated count on the main
                // thread.
                elapsedSeconds += 1;
                Message message = Message.obtain();
                message.arg1 = elapsedSeconds;
                message.what = 2;
                if (uiHandler != null) uiHandler.sendMessage(message);
            }
        };
        //开始执行计时程序
        elapsedTimer.schedule(elapsedTask, 1000);
    }

    /**
     * Ends the chart timer, camera and chart view, but not the elapsed timer; callers call
     * stopTimers as well.
     */
    private void stopMeasuring() {
        measuring = false;
        startButton.setText(getResources().getString(R.string.HR_Measure_start));
        chartContainer.removeAllViews();

        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer = null;
        }
        if (sampleTask != null) {
            sampleTask.cancel();
            sampleTask = null;
        }
    }

    /**
     * When a beat is waiting and the finger is off (currentPixel under 200), no point is drawn and
     * entry 20 counts such beats. From 10 the first one shows the finger prompt and leaves the
     * counter at 1, the next raises it to 2, and the one after shows the prompt again. With the
     * finger on, the pulse shape restarts from index 0.
     */
    private void updateChart() {

        // The baseline 10 is replaced by the template while sampleIndex is under 20, so after a
        // beat the 20 shape values are drawn over 20 ticks (800 ms), then the line goes flat.
        if (pulseFlag == 1) {
            sampleInterval = 10;
        } else {
            pulseFlag = 1;
            if (currentPixel < 200) {
                if (waveTemplate[20] > 1) {
                    heartRateView.setText("心率:0");
                    statusView.setText(getResources().getString(R.string.HR_fingerTouch));
                    waveTemplate[20] = 0;

                }
                waveTemplate[20]++;
                return;

            } else {
                waveTemplate[20] = 10;
                sampleIndex = 0;
            }
        }

        if (sampleIndex < 20) {
            sampleInterval = waveTemplate[sampleIndex];
            sampleIndex++;
        }
        // The series is detached while it is rebuilt. The new point takes x equal to the old point
        // count. Once more than 300 points are stored, only the first 300 are copied back with x
        // reduced by 1, so the count stays at 301.
        chartDataset.removeSeries(chartSeries);
        int length = chartSeries.getItemCount();
        int startPosition = 0;
        if (length > 300) {
            startPosition = 1;
            length = 300;
        }
        sampleCount = length;
        for (int k = 0; k < length; k++) {
            xValues[k] = (int) chartSeries.getX(k) - startPosition;
            yValues[k] = (int) chartSeries.getY(k);
        }
        chartSeries.clear();
        chartDataset.addSeries(chartSeries);
        chartSeries.add(sampleCount, sampleInterval);

        for (int k = 0; k < length; k++) {
            chartSeries.add(xValues[k], yValues[k]); // 将新的点添加到原来的序列中
        }

        chartView.invalidate();
    }

    /**
     * Builds one white 2-pixel line renderer to match the single series in the dataset.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle shapeType, boolean fill) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer shapePoint = new XYSeriesRenderer();
        shapePoint.setColor(Color.WHITE);
        shapePoint.setLineWidth(2);
        renderer.addSeriesRenderer(shapePoint);
        return renderer;
    }

    /**
     * Fixes the axis ranges and hides labels, legend and panning, so the chart shows only the
     * pulse line.
     */
    protected void configureChart(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);

        renderer.setAxesColor(axesColor);
        renderer.setXLabels(0);
        renderer.setYLabels(0);
        renderer.setShowLegend(false);
        renderer.setMarginsColor(getResources().getColor(R.color.gray_dark));
        renderer.setPanEnabled(false, false);
    }


    public void setHeartRateText(String text) {
        // Example: "72" becomes "72bpm"; characters 0 to length-3 (the digits) are 50dip, and the
        // last three ("bpm") are 20dip.
        SpannableString spannableString = new SpannableString(text + "bpm");

        // 数字部分使用大字号，末尾的 "bpm" 使用小字号
        spannableString.setSpan(new AbsoluteSizeSpan(50, true), 0, spannableString.length() - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), spannableString.length() - 3, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bpmView.setText(spannableString);
    }

    /**
     * Sets the ListView to its full content height so that the enclosing ScrollView does the
     * scrolling. Each row is measured with an unspecified size. Example: 3 rows of 60 px with 2 px
     * dividers give 180 + 2 * 2 = 184.
     */
    public void fitListHeight(ListView view) {
        Adapter recordAdapter = view.getAdapter();
        if (recordAdapter == null) return;

        int totalLength = 0;

        int count = recordAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View childView = recordAdapter.getView(i, null, view);
            childView.measure(0, 0);
            totalLength += childView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = totalLength + (view.getDividerHeight() * Math.max(0, recordAdapter.getCount() - 1));
        view.setLayoutParams(params);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_testheart);
        initViews();
    }

    /**
     * Setting the handler to null makes any timer task that still runs skip posting, because each
     * task checks it for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimers();
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer = null;
        }
        if (sampleTask != null) {
            sampleTask.cancel();
            sampleTask = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    /**
     * Any running session is ended, with its state saved for onResume; the camera is released here
     * as well, in case it is still open.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumeMeasuring = measuring;
        if (measuring) {
            stopTimers();
            stopMeasuring();
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }


    }

    /**
     * A session interrupted by onPause restarts from zero elapsed seconds, not from where it
     * stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (resumeMeasuring) {
            resumeMeasuring = false;
            measuring = true;
            startMeasuring();
            startButton.setText(getResources().getString(R.string.HR_Measure_stop));
        }


    }
}
