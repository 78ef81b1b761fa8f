package Tab;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Tab strip for a ViewPager, titles from the adapter's page titles. Plain for now: it shows no
 * tabs yet.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
    }

    public void setViewPager(ViewPager viewPager) {
    }

    public void setSlidingTabNumber(int number) {
    }
}
