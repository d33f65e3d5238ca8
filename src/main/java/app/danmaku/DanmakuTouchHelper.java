package app.danmaku;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import c3.f_2;

import f3.c_2;
import f3.k_2;

/**
 * Turns gestures on a danmaku view into calls on that view's click listener. It is fed through
 * handleTouch.
 */
public class DanmakuTouchHelper {

    private final GestureDetector detector;

    private f_2 danmakuView;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the gesture only while a click listener is set. Returning false lets the view
            // pass on the rest of the gesture. The offsets are stored here for the tap hit test.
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
            // Offsets are read again so a long press uses the view's current values.
            xOff = danmakuView.getXOff();
            yOff = danmakuView.getYOff();
            k_2 danmakuList = hitTest(e.getX(), e.getY());
            if (danmakuList != null && !danmakuList.isEmpty()) {
                dispatchClick(danmakuList, true);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            k_2 danmakuList = hitTest(e.getX(), e.getY());
            boolean result = false;
            if (danmakuList != null && !danmakuList.isEmpty()) {
                result = dispatchClick(danmakuList, false);
                if (result) {
                    return true;
                }
            }
            // A tap that hits nothing, or that the item listener declines, is reported as a click
            // on blank space.
            return dispatchBlankClick();
        }
    };
    private float xOff;
    private float yOff;

    private DanmakuTouchHelper(f_2 danmakuView) {
        this.danmakuView = danmakuView;
        visibleRect = new RectF();
        detector = new GestureDetector(((View) danmakuView).getContext(), gestureListener);
    }

    public static synchronized DanmakuTouchHelper create(f_2 danmakuView) {
        return new DanmakuTouchHelper(danmakuView);
    }

    private boolean dispatchClick(k_2 danmakuList, boolean longTap) {
        f_2.a_2 danmakuClickListener = danmakuView.getOnDanmakuClickListener();
        if (danmakuClickListener != null) {
            if (longTap) {
                return danmakuClickListener.b(danmakuList);
            } else {
                return danmakuClickListener.c(danmakuList);
            }
        }
        return false;
    }

    private boolean dispatchBlankClick() {
        f_2.a_2 danmakuClickListener = danmakuView.getOnDanmakuClickListener();
        if (danmakuClickListener != null) {
            return danmakuClickListener.a(danmakuView);
        }
        return false;
    }

    /**
     * 碰撞检测
     */
    private k_2 hitTest(final float x, final float y) {
        final k_2 result = new g3.f_2();
        visibleRect.setEmpty();
        final k_2 visibleDanmakus = danmakuView.getCurrentVisibleDanmakus();
        if (visibleDanmakus != null && !visibleDanmakus.isEmpty()) {
            visibleDanmakus.a(new k_2.c_2<c_2>() {
                @Override
                public int a(c_2 item) {
                    if (item != null) {
                        visibleRect.set(item.g(), item.l(), item.i(), item.d());
                        // The touch point is widened by xOff and yOff on each side. For a tap at
                        // (100, 50) with offsets 10 and 5, the box is 90..110 by 45..55. Any item
                        // whose bounds overlap that box counts as hit.
                        boolean contains = visibleRect.intersect(x - xOff, y - yOff, x + xOff, y + yOff);
                        if (contains) {
                            result.b(item);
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
