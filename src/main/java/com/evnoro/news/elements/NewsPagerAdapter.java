/*
 * Serves pager pages from a caller-supplied list of fragments that can be added, removed and
 * reordered at runtime, with notifyDataSetChanged after each change. Page ids come from each
 * fragment's hash code and positions from its current list index, so the pager can follow a moved
 * fragment and drop a removed one.
 */
package com.evnoro.news.elements;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class NewsPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public NewsPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return fragments.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object fragment) {
        // POSITION_NONE for a fragment no longer in the list tells the pager to remove its page.
        return fragments.indexOf(fragment) != -1 ? fragments.indexOf(fragment) : POSITION_NONE;
    }

    public void addFragment(Fragment fragment, int index) {
        // Adding a fragment already in the list does nothing.
        if (!fragments.contains(fragment)) {
            fragments.add(index, fragment);
            notifyDataSetChanged();
        }
    }
    public void removeFragment(int index) {
        if (fragments.size() > index) {
            fragments.remove(index);
            notifyDataSetChanged();
        }
    }

    public void moveFragment(int from, int to) {
        System.out.println("Position updated: " + from + " -> " + to);
        Fragment movingFragment = this.fragments.get(from);
        fragments.remove(from);
        fragments.add(to, movingFragment);
        notifyDataSetChanged();
    }
}
