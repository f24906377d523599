/*
 * Stand-in for the SwipyRefreshLayout library, which no registry serves: a layout around one
 * scrolling list. Pulling the list down past its top, or up past its bottom, calls onRefresh with
 * TOP or BOTTOM (as setDirection allows) and shows a progress bar until setRefreshing(false).
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /** How far, in dp, a pull has to go past the list's edge. */
    private static final int PULL_DISTANCE = 64;

    private final ProgressBar progress;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeResources(int... colorResIds) {
        // Only the first colour tints the spinner in this stub, whereas the library's own layout
        // cycles through every colour it is given.
        if (colorResIds.length > 0) {
            progress.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(colorResIds[0]), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            progress.bringToFront();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing) {
                    pulled(ev.getY() - downY);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void pulled(float distance) {
        View list = getList();
        float needed = PULL_DISTANCE * getResources().getDisplayMetrics().density;
        if (list == null || Math.abs(distance) < needed) {
            return;
        }
        if (distance > 0 && direction != SwipyRefreshLayoutDirection.BOTTOM
                && !list.canScrollVertically(-1)) {
            refresh(SwipyRefreshLayoutDirection.TOP);
        } else if (distance < 0 && direction != SwipyRefreshLayoutDirection.TOP
                && !list.canScrollVertically(1)) {
            refresh(SwipyRefreshLayoutDirection.BOTTOM);
        }
    }

    private void refresh(SwipyRefreshLayoutDirection from) {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh(from);
        }
    }

    private View getList() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != progress) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
