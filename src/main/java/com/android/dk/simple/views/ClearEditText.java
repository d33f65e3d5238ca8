/*
 * Adds a clear button to an EditText: the right compound drawable shows only while the field has
 * text, and a tap released over it empties the field. The view registers itself as its own focus
 * and text listener, so changes to text or focus toggle the icon with no outside code. Gaining
 * focus shows the icon only if there is text, and losing focus hides it. Clearing the text fires
 * onTextChanged, which then hides the icon.
 */
package com.android.dk.simple.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {
    private Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Keeps any right drawable given in XML, otherwise uses a default resource. Its bounds are set
     * to its intrinsic size because setCompoundDrawables draws each drawable with the bounds it
     * already has.
     */
    private void initView() {
        clearIcon = this.getCompoundDrawables()[2];
        // 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        if (clearIcon == null) {
            clearIcon = this.getResources().getDrawable(2131165441);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                clearIcon.getIntrinsicHeight());
        // Replaces every padding given in XML with 0, except 10 on the right.
        this.setPadding(0, 0, 10, 0);
        // 默认设置隐藏图标
        this.setClearIconVisible(false);
        // 设置焦点改变的监听
        this.setOnFocusChangeListener(this);
        // 设置输入框里面内容发生改变的监听
        this.addTextChangedListener(this);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, which is non-null only while setClearIconVisible shows
        // the icon, so taps do nothing while the icon is hidden.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit area is the icon's width to the left of the right padding. With width
                // 300, right padding 10 and icon width 40, a release at x between 250 and 290
                // clears the text.
                boolean isInnerWidth = (event.getX() > (this.getWidth()
                        - this.getPaddingRight() - clearIcon
                        .getIntrinsicWidth()));
                boolean isInnerWidth2 = (event.getX() < (this.getWidth() - this
                        .getPaddingRight()));
                if (isInnerWidth && isInnerWidth2) {
                    this.setText("");
                }
            }
        }
        // The event still goes to EditText, so the release also moves the cursor and handles focus
        // as usual.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }

    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.setClearIconVisible(s.length() > 0);

    }


}
