package com.evnoro.news.elements.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.evnoro.news.elements.SummaryAdapter;

/**
 * Shows one page of its adapter at a time. A swipe up flips to the next page, a swipe down to the
 * previous one; taps still reach the page's views.
 */
public class FlipView extends FrameLayout {

    /**
     * Null until setAdapter is called with an adapter; then showPage shows nothing and flipTo
     * throws.
     */
    private ListAdapter adapter;
    /**
     * Always below the adapter's count when the count is positive. showPage pulls it back after
     * the data shrinks.
     */
    private int currentPage;
    /**
     * Y of the last ACTION_DOWN. Both touch methods set it because a child that takes the tap
     * keeps onTouchEvent from seeing the down.
     */
    private float downY;

    /**
     * Any change or invalidation rebuilds the shown page, so a shrunken list never leaves a page
     * index past its end.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }

        @Override
        public void onInvalidated() {
            showPage();
        }
    };

    public FlipView(Context context) {
        super(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the adapter's first page. */
    public void setAdapter(ListAdapter adapter) {
        // The old adapter must stop calling back, or its changes would keep rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // A new adapter always starts at its first page, whatever page the old one was on.
        currentPage = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        showPage();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Throws IllegalArgumentException for a page the adapter does not have. */
    public void flipTo(int page) {
        // A swipe never reaches this check, because onTouchEvent only flips to pages that exist.
        if (adapter == null || page < 0 || page >= adapter.getCount()) {
            throw new IllegalArgumentException("That page does not exist: " + page);
        }
        currentPage = page;
        showPage();
        // the page shown counts as read
        if (adapter instanceof SummaryAdapter) {
            ((SummaryAdapter) adapter).openSummary(page);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the y matters. A horizontal drag never passes the slop test below, so it stays with
        // the children.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        // a vertical drag is taken from the page's views
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && adapter != null) {
            // A negative dy means the finger moved up, which gives the next page. Moves within the
            // slop count as taps and change nothing.
            float dy = ev.getY() - downY;
            int page = dy < -touchSlop() ? currentPage + 1 : dy > touchSlop() ? currentPage - 1 : currentPage;
            // Swiping past the first or last page does nothing rather than throwing.
            if (page != currentPage && page >= 0 && page < adapter.getCount()) {
                flipTo(page);
            }
        }
        // Returning true for ACTION_DOWN is what makes the later ACTION_UP arrive here.
        return true;
    }

    private int touchSlop() {
        // Scaled by screen density, so the same finger distance counts on every device.
        return ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void showPage() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        // Example: page 5 with 3 pages left shows page 2. With no pages the index becomes 0 and
        // nothing is shown.
        if (currentPage >= count) {
            currentPage = Math.max(0, count - 1);
        }
        if (count > 0) {
            // A fresh view each time: the adapter may use another layout for each page.
            View page = adapter.getView(currentPage, null, this);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
