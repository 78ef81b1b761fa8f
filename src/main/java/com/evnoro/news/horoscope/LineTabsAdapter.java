/*
 * Supplies a fixed list of line fragments to a pager and names each tab. Titles are chosen so that
 * the pages of detected lines read head, heart, life in order, with undetected lines skipped.
 */
package com.evnoro.news.horoscope;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class LineTabsAdapter extends FragmentPagerAdapter {

    /**
     * Titles are static, so every constructor call overwrites them for all adapter instances; note
     * the constructor takes them in heart, head, life order.
     */
    public static String headTitle = "Head";
    public static String heartTitle = "Heart";
    public static String lifeTitle = "Life";
    private ArrayList<Fragment> fragments;
    // Flags in the fragments' order: head, heart, life
    private final boolean[] flags;

    public LineTabsAdapter(FragmentManager fm, ArrayList<Fragment> fragments, boolean[] flags, String heartTitle,
                           String headTitle, String lifeTitle) {
        super(fm);
        this.fragments = fragments;
        this.flags = flags;
        LineTabsAdapter.headTitle = headTitle;
        LineTabsAdapter.heartTitle = heartTitle;
        LineTabsAdapter.lifeTitle = lifeTitle;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);

    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    // Tab title for a position, skipping lines that were not detected
    @Override
    public CharSequence getPageTitle(int position) {
        // With flags {false, true, true}, position 0 gives Heart, position 1 gives Life because
        // flags[0] is false, and position 2 gives Life.
        switch (position) {
            case 0:
                if (flags[0]) {
                    return headTitle;
                } else if (flags[1]) {
                    return heartTitle;
                } else {
                    return lifeTitle;
                }
            case 1:
                if (flags[0] && flags[1]) {
                    return heartTitle;
                } else if (flags[2]) {
                    return lifeTitle;
                } else {
                    return lifeTitle;
                }
            case 2:
                return lifeTitle;
            default:
                return null;
        }
    }
}
