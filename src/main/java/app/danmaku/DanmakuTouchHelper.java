/*
 * Turns raw touch events on a danmaku view into click callbacks. handleTouch feeds each
 * MotionEvent to a GestureDetector, and its listener reacts to down, long press and confirmed
 * single tap. A long press or tap hit-tests the visible danmaku against a box around the touch
 * point, sized by the view's xOff and yOff, and hands any hits to the view's click listener. A tap
 * with no consumed hit is reported as a click on the view itself.
 */
package app.danmaku;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import master.flame.danmaku.controller.IDanmakuView;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;

public class DanmakuTouchHelper {

    private final GestureDetector detector;

    private IDanmakuView danmakuView;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // handleTouch returns this value for the down event. Without a click listener it is
            // false, so a view that passes it on stops receiving that gesture and no tap or long
            // press is detected.
            if (danmakuView != null && danmakuView.getOnDanmakuClickListener() != null) {
                xOff = danmakuView.getXOff();
                yOff = danmakuView.getYOff();
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (danmakuView.getOnDanmakuClickListener() == null)
                return;
            xOff = danmakuView.getXOff();
            yOff = danmakuView.getYOff();
            IDanmakus danmakuList = hitTest(e.getX(), e.getY());
            if (danmakuList != null && !danmakuList.isEmpty()) {
                dispatchClick(danmakuList, true);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            IDanmakus danmakuList = hitTest(e.getX(), e.getY());
            boolean result = false;
            if (danmakuList != null && !danmakuList.isEmpty()) {
                result = dispatchClick(danmakuList, false);
                if (result) {
                    return true;
                }
            }
            return dispatchBlankClick();
        }
    };
    private float xOff;
    private float yOff;

    /**
     * The cast requires the IDanmakuView implementation to be an Android View, whose Context
     * builds the GestureDetector.
     */
    private DanmakuTouchHelper(IDanmakuView danmakuView) {
        this.danmakuView = danmakuView;
        visibleRect = new RectF();
        detector = new GestureDetector(((View) danmakuView).getContext(), gestureListener);
    }

    public static synchronized DanmakuTouchHelper create(IDanmakuView danmakuView) {
        return new DanmakuTouchHelper(danmakuView);
    }

    private boolean dispatchClick(IDanmakus danmakuList, boolean longTap) {
        IDanmakuView.OnDanmakuClickListener danmakuClickListener = danmakuView.getOnDanmakuClickListener();
        if (danmakuClickListener != null) {
            if (longTap) {
                return danmakuClickListener.onDanmakuLongClick(danmakuList);
            } else {
                return danmakuClickListener.onDanmakuClick(danmakuList);
            }
        }
        return false;
    }

    private boolean dispatchBlankClick() {
        IDanmakuView.OnDanmakuClickListener danmakuClickListener = danmakuView.getOnDanmakuClickListener();
        if (danmakuClickListener != null) {
            return danmakuClickListener.onViewClick(danmakuView);
        }
        return false;
    }

    /**
     * 碰撞检测
     */
    private IDanmakus hitTest(final float x, final float y) {
        // Collects each visible danmaku whose bounds overlap a box reaching xOff to each side and
        // yOff up and down from the touch point. For example, a touch at (100, 50) with offsets 10
        // and 5 tests (90, 45, 110, 55), so an item spanning x 105 to 200 is a hit. When nothing
        // is visible or hit, the list comes back empty rather than null.
        final IDanmakus result = new Danmakus();
        visibleRect.setEmpty();
        final IDanmakus visibleDanmakus = danmakuView.getCurrentVisibleDanmakus();
        if (visibleDanmakus != null && !visibleDanmakus.isEmpty()) {
            visibleDanmakus.forEachSync(new IDanmakus.Consumer<BaseDanmaku>() {
                @Override
                public int accept(BaseDanmaku item) {
                    if (item != null) {
                        // RectF.intersect shrinks visibleRect to the overlap, so the rectangle is
                        // reset from the item's bounds before each test.
                        visibleRect.set(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
                        boolean contains = visibleRect.intersect(x - xOff, y - yOff, x + xOff, y + yOff);
                        if (contains) {
                            result.addItem(item);
                        }
                    }
                    return 0;
                }
            });
        }
        return result;
    }

    private RectF visibleRect;

    public boolean handleTouch(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

}
