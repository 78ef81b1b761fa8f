package com.evnoro.news.elements.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Shows one page of its adapter at a time. Pages change only through flipTo for now: there is no
 * flip gesture or animation yet.
 */
public class FlipView extends FrameLayout {

    private ListAdapter adapter;
    private int currentPage;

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
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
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
        if (adapter == null || page < 0 || page >= adapter.getCount()) {
            throw new IllegalArgumentException("That page does not exist: " + page);
        }
        currentPage = page;
        showPage();
    }

    private void showPage() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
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
