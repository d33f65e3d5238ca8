/*
 * Keeps a ViewPager's behaviour but lets setNoScroll turn off swiping. While the flag is set, the
 * pager neither intercepts nor handles touches, so swipes don't move pages and pages change only
 * through setCurrentItem.
 */
package com.android.dk.simple.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {

	private boolean noScroll = false;

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return noScroll ? false : super.onTouchEvent(event) ; //false: ViewPager禁止手动左右滑动
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return noScroll ? false : super.onInterceptTouchEvent(event); //false: ViewPager禁止手动左右滑动
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		// The one-argument form always jumps without smooth scrolling. Call the two-argument form
		// to animate.
		super.setCurrentItem(item, false);
	}

}
