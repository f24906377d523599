/*
 * A ViewPager whose page swiping can be switched off at runtime. While the flag is false, both
 * touch handling and touch interception report the event as unhandled, so touches go to the page
 * content instead of turning pages. Measuring passes for the pager and its children are wrapped so
 * that any exception they throw is discarded rather than propagated.
 */
package com.priletra.silktv.remote.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Set to true to enable swiping
	private boolean isEnabled = true;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isEnabled) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		// Returning false here never claims the gesture, so child views keep receiving touches
		// while paging is off.
		return false;
	}

	// Set to false in order to disable swiping
	public void setPagingEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {	}
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
		try {
			super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
		} catch (Exception e) {	}
	}

}
