package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView whose glyphs are filled with a horizontal teal-to-blue gradient. The gradient spans
 * the drawn text itself (not the whole view), so short centered values such as "6.5" still show
 * both colors. The shader is rebuilt only when the text extent changes.
 */
public class GradientTextView extends AppCompatTextView {
    private static final int START_COLOR = 0xFF30E6CC;
    private static final int END_COLOR = 0xFF3C8CF0;

    private float shaderLeft = Float.NaN;
    private float shaderRight = Float.NaN;

    public GradientTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 0) {
            // Horizontal extent of all lines, in the layout's coordinates (the ones the text
            // paint draws in).
            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            for (int i = 0; i < layout.getLineCount(); i++) {
                left = Math.min(left, layout.getLineLeft(i));
                right = Math.max(right, layout.getLineRight(i));
            }
            if (right <= left) {
                right = left + 1;
            }
            if (left != shaderLeft || right != shaderRight) {
                shaderLeft = left;
                shaderRight = right;
                getPaint().setShader(new LinearGradient(left, 0, right, 0,
                        START_COLOR, END_COLOR, Shader.TileMode.CLAMP));
            }
        }
        super.onDraw(canvas);
    }
}
