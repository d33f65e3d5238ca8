/*
 * Draws a circular progress ring whose arc grows clockwise from the bottom of the view, with a
 * round highlight at the arc's end, for progress values from 0 to a fixed maximum of 9. Colours
 * and ring width come from styled XML attributes read once in the constructor. setProgress jumps
 * straight to a value, while setAnimProgress counts up from 0 over three seconds. Both change only
 * sweepAngle and call invalidate, and onDraw turns that angle into the arc.
 */
package com.android.dk.simple.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.android.dk.simple.R;

public class CircleBar extends View {
    /**
     * Static, so it is shared by all instances; a progress of 9 maps to a full 360 degree sweep.
     */
    private static int maxProgress = 9;
    private int progress = 0;                // 当前进度
    private int progressColor;          //外圈细圆环颜色
    private int backgroundColor;        //背景色
    private int arcColor;               //分割弧线颜色旁边的亮点颜色
    private boolean showText;           // 是否显示进度
    private int textColor;              // 进度字体颜色
    private int strokeWidth;            //圆环的宽度
    private int sweepAngle;             //扫过的角度
    private Paint paint;
    private String text;
    private Context context;

    public CircleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAttributes(attrs);
    }

    /**
     * Public, so calling it again creates a new Paint and rereads the attributes. The TypedArray
     * is recycled after the reads, so nothing may read from it afterwards; stroke width falls back
     * to 20 px when the attribute is unset.
     */
    public void initAttributes(AttributeSet attrs) {
        paint = new Paint();
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleBar);
        progressColor = mTypedArray.getColor(3, getResources().getColor(2131034166));             // 进度条颜色
        backgroundColor = mTypedArray.getColor(0, getResources().getColor(2131034167));                 // 进度圆环背景色
        arcColor = mTypedArray.getColor(4, getResources().getColor(2131034165));          // 圆弧颜色  ==== 圆环前面的亮点颜色
        showText = mTypedArray.getBoolean(5, false);          // 是否显示中间的进度
        textColor = mTypedArray.getColor(6, 0xFF000000);       // 中间进度百分比的字符串的颜色
        strokeWidth = mTypedArray.getDimensionPixelOffset(2, 20);   // 圆环的宽度
        mTypedArray.recycle();
    }

    public int getmProgress() {
        return progress;
    }

    public String getmText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the width serves as both the x and the y of the centre, and the height is never
        // read, so the rings are centred only in a square view. With width 200 and stroke 20, the
        // thin ring has radius 100 - 10 - 60 = 30 and stroke 4, and the thick ring has radius 70,
        // so the thin ring lies inside the thick one.
        int center = getWidth() / 2;
        int paddingCircle = center - strokeWidth / 2 - strokeWidth * 3;
        paint.setColor(progressColor);
        paint.setStrokeWidth(strokeWidth / 5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, paddingCircle, paint);

        paint.setColor(backgroundColor);
        paint.setStrokeWidth(strokeWidth);
        int radius = center - strokeWidth / 2 - strokeWidth;
        canvas.drawCircle(center, center, radius, paint);

        // 绘制圆弧
        paint.setColor(arcColor);
        RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);
        // A start angle of 90 is the bottom of the circle in Android's
        // clockwise-from-three-o'clock angles. The arc shares radius and stroke with the
        // background ring, so it covers that ring.
        canvas.drawArc(oval, (float) 90, sweepAngle, false, paint);

        // Moves the origin to the arc's end by rotating through the same start plus sweep and then
        // stepping out one radius along the new x axis, so both dots are drawn at (0, 0). save and
        // restore keep this transform from leaking into later drawing.
        canvas.save();
        // The paint stays in FILL style after this draw; the next onDraw sets STROKE again before
        // drawing the rings, so those STROKE settings must stay first.
        paint.setStyle(Paint.Style.FILL);
        canvas.translate(center, center);
        canvas.rotate(90 + sweepAngle);
        canvas.translate(radius, 0);
        //在圆弧末端画两个同心圆作为亮点
        paint.setColor(getResources().getColor(2131034301));
        canvas.drawCircle(0, 0, (int) (strokeWidth * 1.3), paint);

        paint.setColor(arcColor);//和圆弧颜色一致
        canvas.drawCircle(0, 0, (int) (strokeWidth * 0.8), paint);//点的大小
        canvas.restore();
    }

    /**
     * Clamps only from above; a negative value passes through unchanged.
     */
    public void setAnimProgress(final int progress) {
        if (progress > maxProgress) { //如果超过最大值
            this.progress = maxProgress;
        } else {
            this.progress = progress;
        }
        ValueAnimator anim = new ValueAnimator();
        anim = ValueAnimator.ofInt(0, this.progress); //0-progress,数字
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(3000); // 设置动画时间
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curValue = (Integer) animation.getAnimatedValue();//当前的数值
                Log.e("fwc", "current" + curValue);
                // This is integer arithmetic: curValue 3 gives 3 * 360 / 9 = 120 degrees, and
                // curValue 4 gives 160.
                sweepAngle = curValue * 360 / maxProgress;//当前角度
                // The text follows the animated count, so the final text for a value of 9 is "9%".
                text = curValue + "%";
                invalidate();//刷新
            }
        });
        anim.start();
    }
    /**
     * Jumps without animation and leaves the text unchanged. Progress 5 gives 1800 / 9 = 200
     * degrees, and any value above 9 is stored as 9 with a full circle.
     */
    public void setProgress(final int progress) {
        if (progress > maxProgress) { //如果超过最大值
            this.progress = maxProgress;
            sweepAngle = 360;
        } else {
            this.progress = progress;
            sweepAngle = 360 * progress / maxProgress;
        }
        invalidate();//刷新
    }


    public void setmText(String text) {
        this.text = text;
    }
}
