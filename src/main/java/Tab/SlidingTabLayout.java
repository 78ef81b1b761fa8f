/*
 * Builds a horizontal, scrollable row of text tabs that mirrors a ViewPager. setViewPager rebuilds
 * one TextView per adapter page and links the two both ways: a tap on a tab calls setCurrentItem,
 * and the pager's page-change listener calls selectTab. selectTab marks the current tab selected
 * and fully opaque and fades the rest. setDistributeEvenly only affects tabs built after it is
 * called, because the flag is read only while setViewPager creates them.
 */
package Tab;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager, titles from the adapter's page titles. Clicking a tab shows its
 * page; the current page's tab is fully opaque, the others faded.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the scroll view's width, so weighted tabs can share
        // the whole width when they fit.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so a second call replaces the strip rather than appending to it.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null)
            return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The pager must already have an adapter when this runs, since getCount is called on it
        // right away.
        PagerAdapter adapter = viewPager.getAdapter();
        // Turns 12 dp into pixels. At density 2.0 this is 24 px, and the cast drops any fraction.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            // Width 0 with weight 1 gives every tab an equal share of the strip. Otherwise tabs
            // keep the default size that LinearLayout assigns.
            if (distributeEvenly)
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // A final copy of the loop index, so each click listener keeps its own page number.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Highlights the page already showing, because onPageSelected only reports later changes.
        selectTab(viewPager.getCurrentItem());
    }

    // Called with 1 by the results screen; no effect of it is known
    public void setSlidingTabNumber(int number) {
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
            // A position matching no tab, such as -1, leaves every tab at 0.6 alpha.
            tabStrip.getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
    }
}
