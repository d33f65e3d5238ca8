/*
 * Draws a vertical wheel picker of strings: the centre entry is largest and opaque, and its
 * neighbours shrink and fade with distance from the middle. Dragging changes a pixel offset. Once
 * the offset passes half a row spacing, the backing list is rotated by one entry and the offset
 * shifts back, so selectedIndex stays at the middle of the list while the content moves through
 * it. On release, a single-thread executor runs a fling that slows down and settles the offset to
 * zero, then posts the selection callback to the UI thread. Optional numeric min and max texts
 * stop scrolling at those values.
 */
package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PickerView extends View {
    public final String TAG = "PickerView";

    public interface OnSelectListener {
        /**
         * 顺时针滚动，获得下一个元素
         *
         * @param currentItem   当前选中的对象
         * @param pickerViewId  pickerView对应的id
         * @return 下一个元素
         */
        String getNextItem(String currentItem, int pickerViewId);

        /**
         * 逆时针滚动，获得前一个元素
         *
         * @param currentItem  当前选中的对象
         * @param pickerViewId pickerView对应的id
         * @return 前一个元素
         */
        String getPreviousItem(String currentItem, int pickerViewId);

        /**
         * item选中事件
         *
         * @param item        选中的元素
         * @param pickerViewId pickerView对应的id
         */
        void onItemSelected(String item, int pickerViewId);

        /**
         * 手指离开屏幕，并且滚动停止时触发
         *
         * @param pickerViewId pickerView对应的id
         */
        void onScrollFinished(int pickerViewId);
    }

    /**
     * Gap between row centres as a multiple of minTextSize. With minTextSize 50 the rows sit 140
     * px apart, and half that, 70 px, is the offset at which checkBounds rotates the list.
     */
    public final float itemSpacingRatio = 2.8f;

    /**
     * Pixels added to scrollOffset per fling step; positive moves content down. onTouchUp sets it
     * to 0 or to a magnitude from 2 to 20.
     */
    public int scrollSpeed = 2;
    private OnSelectListener selectListener;

    /**
     * Set to size/2 by setData and never moved by scrolling, which rotates the list around it
     * instead.
     */
    private int selectedIndex;
    /**
     * Set when isScrolling is asked mid-scroll; notifySelect then calls onScrollFinished once and
     * clears it.
     */
    private boolean callbackPending = false;

    private float maxTextSize = 80;
    private float minTextSize = 40;
    private float maxAlpha = 255;
    private float minAlpha = 120;
    private int dimColor = 0x333333;
    private Paint paint;
    /**
     * Distance of the centre row from the vertical middle, 0 when settled. After each change,
     * checkBounds rotates the list and shifts this by a full spacing once it passes half a
     * spacing.
     */
    private float scrollOffset = 0;
    /**
     * Rotated in place while scrolling. The first and last entries are never drawn and act as the
     * next rows to scroll in.
     */
    private List<String> items;


    /**
     * False until the first measure, so onDraw does not draw before sizes are known.
     */
    private boolean ready = false;

    private float lastTouchY;
    private int touchSlop, velocity;//velocity per 1000 millis seconds
    private VelocityTracker velocityTracker = null;

    private ExecutorService executor;
    private FlingRunnable flingTask;

    private int viewHeight, viewWidth;

    /**
     * When true, rotation moves entries from one end to the other; when false, new end entries
     * come from the listener.
     */
    private boolean loopEnabled = true;
    private boolean canScrollForward = true, canScrollBackward = true; //数据到头或尾时不响应滚动
    private String minText, maxText;

    /**
     * True once a move passes the touch slop. Until then moves are ignored, and a release counts
     * as a tap.
     */
    private boolean dragging = false;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A single worker thread, so flings run one after another and never overlap.
        executor = Executors.newFixedThreadPool(1);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        items = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#000000"));
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            // Clearing the tracker here drops the earlier samples: lifting the last finger then
            // still flings or settles.
            case MotionEvent.ACTION_POINTER_UP:
                if (velocityTracker != null) {
                    velocityTracker.clear();
                }
                break;
            case MotionEvent.ACTION_MOVE:

                float currentY = event.getRawY();

                // 判断数据是否到头
                if (lastTouchY - currentY > 0 && !canScrollForward) {
                    // lastTouchY is still updated, so the blocked distance is not applied once
                    // scrolling is allowed again.
                    lastTouchY = currentY;
                    return true;
                }

                if (lastTouchY - currentY < 0 && !canScrollBackward) {
                    lastTouchY = currentY;
                    return true;
                }

                // lastTouchY stays at the down position until dragging starts, so the first
                // onTouchMove applies the whole distance, including the slop.
                if (Math.abs(lastTouchY - currentY) >= touchSlop && !dragging) {
                    dragging = true;
                }

                if (!dragging) return true;

                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
        dragging = false;
        // A touch during a fling stops it at its next step, leaving the offset where it is.
        if (flingTask != null) flingTask.cancel();
        lastTouchY = event.getRawY();
    }

    private void onTouchMove(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        // A finger moving down makes the offset positive, which checkBounds answers with
        // loadPreviousItem.
        scrollOffset += event.getRawY() - lastTouchY;
        checkBounds();
        lastTouchY = event.getRawY();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        if (velocityTracker == null) {
            dragging = false;
            return;
        }
        // A tap settles at 2 px per step toward the nearest row, or does nothing if the rows are
        // already aligned.
        if (!dragging) {
            if (scrollOffset > 0) {
                scrollSpeed = -2;
            } else if (scrollOffset < 0) {
                scrollSpeed = 2;
            } else {
                scrollSpeed = 0;
            }
        } else {
            // Velocity is computed before the up event is added, so the last sample does not
            // change it.
            velocityTracker.computeCurrentVelocity(1000); //first calculate velocity
            velocityTracker.addMovement(event);
            velocity = (int) velocityTracker.getYVelocity();
            // Pixels per second divided by 400, truncated: -3000 gives -7, while -500 gives -1 and
            // is raised to -2.
            scrollSpeed = velocity / 400;
            if (scrollSpeed < 0) {
                if (scrollSpeed < -20) {
                    scrollSpeed = -20;
                }
                if (scrollSpeed > -2) {
                    scrollSpeed = -2;
                }
            } else if (scrollSpeed > 0) {
                if (scrollSpeed > 20) {
                    scrollSpeed = 20;
                }
                if (scrollSpeed < 2) {
                    scrollSpeed = 2;
                }
            } else {
                // Speed 0 here means a slow drag, so it settles toward the nearest row as for a
                // tap.
                if (scrollOffset > 0) {
                    scrollSpeed = -2;
                } else if (scrollOffset < 0) {
                    scrollSpeed = 2;
                }
            }
        }
        if (scrollSpeed != 0) {
            // flingSteps marks where each speed drop happens; with speed -7 it starts at -70.
            flingSteps = scrollSpeed * 10;
            dragging = false;
            flingTask = new FlingRunnable();
            executor.submit(flingTask);
        } else {
            // Only a drag that ends exactly aligned reaches this; a tap with nothing to settle
            // sends no callback.
            if (dragging) {
                dragging = false;
                notifySelect();
            }
        }
        // The tracker is recycled after each gesture and obtained again on the next down or move.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private int flingSteps = 0;

    private class FlingRunnable implements Runnable {
        private boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            // Each step holds the view's lock, so drawing, touch and setData on the UI thread never
            // see the list halfway through a rotation.
            while (true) {
                synchronized (PickerView.this) {
                    if (!advance()) break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The field is cleared only if no newer fling has replaced it, so isScrolling and
            // setData see the latest task.
            if (flingTask == this) flingTask = null;
        }

        /**
         * Runs one fling step and returns false once the fling is cancelled or settled, which ends
         * run after one more sleep. A fast fling loses 1 px of speed every 10 steps: starting at
         * -7 with flingSteps -70, the first step drops the speed to -6, and each later drop comes
         * when flingSteps reaches the new speed times 10. At ±2, the offset keeps moving, wrapping
         * through checkBounds, until it is within 2 px of zero; it then snaps to 0 and posts
         * notifySelect.
         */
        private boolean advance() {
            if (!running) return false;
            scrollOffset += scrollSpeed;//speed is in pixels per step
            if (scrollSpeed < -2) {
                if (flingSteps == scrollSpeed * 10) scrollSpeed++;
                flingSteps++;
            } else if (scrollSpeed > 2) {
                if (flingSteps == scrollSpeed * 10) scrollSpeed--;
                flingSteps--;
            } else {
                if (Math.abs(scrollOffset) < 2) {
                    scrollOffset = 0;
                    velocity = 0;
                    running = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            notifySelect();
                        }
                    });
                }
            }

            //if fling to end, cancel
            if ((scrollSpeed < 0 && !canScrollForward) || (scrollSpeed > 0 && !canScrollBackward)) {
                // Toward a reached min or max limit, a fling faster than 2 stops at once. Settling
                // at ±2 continues.
                if (Math.abs(scrollSpeed) > 2) {
                    scrollOffset = 0;
                    velocity = 0;
                    running = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            notifySelect();
                        }
                    });
                }
            }

            // postInvalidate is used because this runs on the worker thread, not the UI thread.
            checkBounds();
            postInvalidate();
            return true;
        }
    }

    /**
     * Draws the centre entry at half the height plus scrollOffset, then the rows above and below
     * it. Each row's size and alpha come from calcScaleFactor, with a quarter of the height as the
     * fade distance. The baseline is moved by half the font's top plus bottom so the text centres
     * on its row. With five entries and selectedIndex 2, only indices 1 to 3 are drawn.
     */
    private void drawItems(Canvas canvas) {
        float scale = calcScaleFactor(viewHeight / 4.0f, scrollOffset);
        float textSize = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(textSize);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float scaledY = (float) (viewHeight / 2.0 + scrollOffset);
        float x = (float) (viewWidth / 2.0);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (scaledY - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(items.get(selectedIndex), x, baseline, paint);

        //draw upper (负的位置)
        int positionPrev = 1;
        while (selectedIndex - positionPrev > 0) {
            drawItem(canvas, positionPrev, -1);
            positionPrev++;
        }
        //draw lower
        int positionNext = 1;
        while (selectedIndex + positionNext < items.size() - 1) {
            drawItem(canvas, positionNext, 1);
            positionNext++;
        }
    }

    /**
     * Draws the row currentRow steps from the centre: above for direction -1, below for 1.
     * spaceFactor is that row's distance from the middle; for example, row 1 above, with spacing
     * 140 and offset 30, lands 110 px above the middle.
     */
    private void drawItem(Canvas canvas, int currentRow, int direction) {
        float spaceFactor = itemSpacingRatio * minTextSize * currentRow + direction * scrollOffset;
        float scale = calcScaleFactor(viewHeight / 4.0f, spaceFactor);
        float textSize = (maxTextSize - minTextSize) * scale + minTextSize;

        paint.setTextSize(textSize);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        float scaledY = (float) (viewHeight / 2.0 + direction * spaceFactor);

        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (scaledY - (fmi.bottom / 2.0 + fmi.top / 2.0));
        float x = (float) (viewWidth / 2.0);
        canvas.drawText(items.get(selectedIndex + currentRow * direction), x, baseline, paint);
    }

    /**
     * Moves content up one row by dropping the first entry and appending a new last one, so the
     * list size and centre index stay the same. In loop mode, or with no listener, the dropped
     * entry is reused; otherwise the listener supplies the entry after the current last one.
     */
    private void loadNextItem() {
        String nextItem;
        if (loopEnabled) {
            nextItem = items.get(0);
        } else {
            if (selectListener != null) {
                nextItem = selectListener.getNextItem(items.get(items.size() - 1), getId());
            } else {
                nextItem = items.get(0);
            }
        }
        items.remove(0);
        items.add(nextItem);
    }

    /**
     * Mirror of loadNextItem: drops the last entry and inserts a new first one, taken from
     * getPreviousItem when not looping.
     */
    private void loadPreviousItem() {
        String previousItem;
        if (loopEnabled) {
            previousItem = items.get(items.size() - 1);
        } else {
            if (selectListener != null) {
                previousItem = selectListener.getPreviousItem(items.get(0), getId());
            } else {
                previousItem = items.get(items.size() - 1);
            }
        }
        items.remove(items.size() - 1);
        items.add(0, previousItem);
    }

    /**
     * Past half a spacing, this rotates the list one row and shifts the offset by a full spacing,
     * so +75 becomes -65 after loadPreviousItem, with at most one rotation per call. When a
     * numeric min or max is set, the centre entry must parse as an integer. Reaching that bound
     * zeroes the offset and blocks that direction until the centre moves off it.
     */
    private void checkBounds() {
        if (scrollOffset > itemSpacingRatio * minTextSize / 2) { //向后/内  加载上一个
            if (!TextUtils.isEmpty(minText)) {
                int min = Integer.parseInt(minText);
                int current = Integer.parseInt(items.get(selectedIndex));
                if (current <= min) {
                    canScrollBackward = false;
                    scrollOffset = 0;
                } else {
                    canScrollBackward = true;
                }
            }
            if (canScrollBackward) {
                loadPreviousItem();
                scrollOffset -= itemSpacingRatio * minTextSize;
            }
        } else if (scrollOffset < -itemSpacingRatio * minTextSize / 2) { //向前/外 加载下一个
            if (!TextUtils.isEmpty(maxText)) {
                int max = Integer.parseInt(maxText);
                int current = Integer.parseInt(items.get(selectedIndex));
                if (current >= max) {
                    scrollOffset = 0;
                    canScrollForward = false;
                } else {
                    canScrollForward = true;
                }
            }
            if (canScrollForward) {
                loadNextItem();
                scrollOffset += itemSpacingRatio * minTextSize;
            }
        }
        // These checks also run between the thresholds, so a bound reached without a rotation
        // still blocks scrolling and resets the offset.
        if (scrollOffset > 0 && scrollOffset < itemSpacingRatio * minTextSize / 2) {
            if (!TextUtils.isEmpty(minText)) {
                int min = Integer.parseInt(minText);
                int current = Integer.parseInt(items.get(selectedIndex));
                if (current <= min) {
                    canScrollBackward = false;
                    scrollOffset = 0;
                } else {
                    canScrollBackward = true;
                }
            }
        }

        if (scrollOffset < 0 && scrollOffset > -itemSpacingRatio * minTextSize / 2) {
            if (!TextUtils.isEmpty(maxText)) {
                int max = Integer.parseInt(maxText);
                int current = Integer.parseInt(items.get(selectedIndex));
                if (current >= max) {
                    scrollOffset = 0;
                    canScrollForward = false;
                } else {
                    canScrollForward = true;
                }
            }
        }
    }

    /**
     * Returns 1 - (current/target)^2, floored at 0: 1 at the middle and 0 at target pixels or
     * further. With target 150 and current 75 it gives 0.75, so with sizes 100 and 50 the text is
     * 87.5 and the alpha is 221.
     */
    private float calcScaleFactor(float target, float current) {
        float scaleFactor = (float) (1 - Math.pow(current / target, 2));
        if (scaleFactor < 0) scaleFactor = 0;
        return scaleFactor;
    }

    /**
     * Reports the centre entry, and also calls onScrollFinished if isScrolling was asked during
     * this scroll. Runs on the UI thread, from onTouchUp or posted by the fling.
     */
    private void notifySelect() {
        if (selectListener != null) {
            selectListener.onItemSelected(items.get(selectedIndex), getId());
            if (callbackPending) {
                callbackPending = false;
                selectListener.onScrollFinished(getId());
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ready) {
            drawItems(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The executor is shut down on detach, so a view that is attached again needs a new one
        // for its next fling.
        if (executor.isShutdown()) executor = Executors.newFixedThreadPool(1);
    }

    @Override
    protected void onDetachedFromWindow() {
        executor.shutdown();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // Sizes follow the height: at 600 px the centre text is 100, the far text is 50, and rows
        // sit 140 px apart.
        maxTextSize = viewHeight / 6.0f;
        minTextSize = maxTextSize / 2;
        ready = true;
        invalidate();
    }

    /**
     * True while a fling runs or a drag is in progress. Asking while true also arranges
     * onScrollFinished after the next selection callback.
     */
    public boolean isScrolling() {
        if (flingTask != null || dragging) {
            callbackPending = true;
        }
        return flingTask != null || dragging;
    }

    /**
     * Keeps the given list and rotates it in place with remove and add, so the list must be
     * mutable and the caller sees it change. The centre is size/2, for example index 2 of five
     * entries. Drawing reads that index, so the list needs at least one entry. During a fling, the
     * redraw is left to the fling's postInvalidate.
     */
    public synchronized void setData(List<String> items) {
        this.items = items;
        selectedIndex = items.size() / 2;
        if (flingTask == null)
            invalidate();
    }

    public void setLoop(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    /**
     * A new max is kept only if no min is set or it is at least 20 above the min; otherwise the
     * call is ignored. With min 0, max 10 is rejected and max 30 is kept. Both strings must parse
     * as integers.
     */
    public void setMaxText(String maxText) {
        //强健性处理
        if (!TextUtils.isEmpty(minText)) {
            int max = Integer.parseInt(maxText);
            int min = Integer.parseInt(minText);
            if (max < min) { //最大值小于 最小值
                return;
            } else {
                if ((max - min) < 20) return;//如果最大值减最小值小于20
            }
        }
        this.maxText = maxText;
    }

    /**
     * Same rule from the other side: ignored unless no max is set or the new min is at least 20
     * below it.
     */
    public void setMinText(String minText) {
        if (!TextUtils.isEmpty(maxText)) {
            int max = Integer.parseInt(maxText);
            int min = Integer.parseInt(minText);
            if (max < min) {
                return;
            } else {
                if (max - min < 20) return;
            }
        }
        this.minText = minText;
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

}
