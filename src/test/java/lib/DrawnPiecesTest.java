/*
 * Robolectric tests with native graphics that drive app code for drawing, touch handling,
 * status-bar tint, renderer counting and image decoding. Each test checks its result through the
 * platform itself: pixel values, a listener call, window state, counters or the decoded size. Each
 * test builds its own objects. The only shared type is the nested BarrageView, which supplies one
 * fixed item and a click listener to the touch helper.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.danmaku.DanmakuTouchHelper;
import app.statusbar.StatusBarTint;

import chart.shape.PointShapeRenderer;

import com.android.dk.simple.activity.LoadWebViewActivity;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pieces that draw or touch the screen: the scatter points, the barrage tap and the status-bar
 * tint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawnPiecesTest {

    @Test
    public void pointsAreDrawnWhereTheirPixelsAre() {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // The points are 4 px in size. A square around (20, 30) therefore stays well clear of the
        // probe pixel at (40, 30).
        renderer.setPointSize(4);
        XYSeriesRenderer series = new XYSeriesRenderer();
        series.setColor(Color.RED);
        series.setPointStyle(PointStyle.SQUARE);
        series.setFillPoints(true);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the renderer leaves
        // untouched reads as 0.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);

        // The float array is one x,y pair, so exactly one point is drawn, centred at (20, 30).
        new PointShapeRenderer(new XYMultipleSeriesDataset(), renderer)
                .drawSeries(new Canvas(bitmap), new Paint(), new float[]{20, 30}, series, 0, 0, 1);

        assertEquals(Color.RED, bitmap.getPixel(20, 30));
        // (40, 30) is 20 px from the point, far outside a size-4 square, so it must still be
        // transparent.
        assertEquals(0, bitmap.getPixel(40, 30));
    }

    @Test
    public void aTapOnABarrageItemReachesItsListener() {
        // A one-element array lets the anonymous listener record its argument from inside the
        // callback.
        final IDanmakus[] clicked = new IDanmakus[1];
        BarrageView view = new BarrageView(RuntimeEnvironment.getApplication(), new IDanmakuView.OnDanmakuClickListener() {
            public boolean onDanmakuClick(IDanmakus danmakus) { clicked[0] = danmakus; return true; }
            public boolean onDanmakuLongClick(IDanmakus danmakus) { return false; }
            public boolean onViewClick(IDanmakuView v) { return false; }
        });
        DanmakuTouchHelper helper = DanmakuTouchHelper.create(view);
        long now = SystemClock.uptimeMillis();
        // Down and up at (50, 25), 50 ms apart, make a short tap in the middle of the item's
        // 0..100 by 0..50 box.
        helper.handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 25, 0));
        helper.handleTouch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 25, 0));
        // Robolectric's main looper runs queued and delayed work only when idled. Advancing it 1 s
        // lets any delayed click dispatch reach the listener.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertFalse(clicked[0].isEmpty());
    }

    @Test
    public void theTintColoursTheStatusBar() {
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist.
        LoadWebViewActivity activity = Robolectric.buildActivity(LoadWebViewActivity.class).setup().get();
        StatusBarTint.tintStatusBar(activity, Color.rgb(20, 120, 200));
        assertEquals(Color.rgb(20, 120, 200), activity.getWindow().getStatusBarColor());
        StatusBarTint.tintStatusBar(activity, Color.WHITE);
        // A white bar sets the light-status-bar flag, so masking with that flag must give a
        // non-zero result.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void theRendererCountsEachTypeAndResets() {
        app.player.VideoRenderer.Counters counters = new app.player.VideoRenderer.Counters();
        // Counts for type 6 accumulate: 2, then 2 + 3 = 5. Type 99 is not counted and yields 0.
        assertEquals(2, counters.addCount(6, 2));
        assertEquals(5, counters.addCount(6, 3));
        assertEquals(0, counters.addCount(99, 1));
        counters.addPendingCount(4);
        // reset() zeroes the per-type counts but keeps lastPendingCount at the 4 added before it.
        counters.reset();
        assertEquals(0, counters.audioCount);
        assertEquals(4, counters.lastPendingCount);
    }

    @Test
    public void theImageDecoderScalesToTheAskedSize() throws Exception {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.GREEN);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The 200x100 green bitmap is encoded as PNG so the decoder receives real encoded bytes.
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        app.imagedecode.AbstractImageDecoder<Bitmap> decoder = new app.imagedecode.AbstractImageDecoder<Bitmap>() {
            @Override
            protected com.bumptech.glide.load.engine.Resource<Bitmap> decodeWithListener(android.graphics.ImageDecoder.Source src,
                    int width, int height, android.graphics.ImageDecoder.OnHeaderDecodedListener listener) throws java.io.IOException {
                // The target size reaches this decode only through the header listener that the
                // base class builds from width, height and options.
                return new app.imagedecode.SimpleResource<>(android.graphics.ImageDecoder.decodeBitmap(src, listener));
            }
        };
        android.graphics.ImageDecoder.Source encoded = android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(png.toByteArray()));
        com.bumptech.glide.load.Options options = new com.bumptech.glide.load.Options()
                .set(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.OPTION,
                        com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.FIT_CENTER);

        // FIT_CENTER into 100x100 scales by min(100/200, 100/100) = 0.5, so 200x100 becomes
        // 100x50.
        Bitmap decoded = decoder.decode(encoded, 100, 100, options).get();
        assertEquals(100, decoded.getWidth());
        assertEquals(50, decoded.getHeight());
    }

    /** A danmaku view showing one item at (0, 0, 100, 50). */
    private static class BarrageView extends View implements IDanmakuView {
        private final OnDanmakuClickListener listener;
        private final Danmakus items = new Danmakus();

        BarrageView(Context context, OnDanmakuClickListener listener) {
            super(context);
            this.listener = listener;
            // The item spans (0, 0) to (100, 50), so a tap at (50, 25) lands inside it.
            items.addItem(new BaseDanmaku() {
                public float getLeft() { return 0; }
                public float getTop() { return 0; }
                public float getRight() { return 100; }
                public float getBottom() { return 50; }
            });
        }

        public OnDanmakuClickListener getOnDanmakuClickListener() { return listener; }
        /**
         * Zero offsets make view coordinates equal to item coordinates, so the hit test needs no
         * translation.
         */
        public float getXOff() { return 0; }
        public float getYOff() { return 0; }
        public IDanmakus getCurrentVisibleDanmakus() { return items; }
    }
}
