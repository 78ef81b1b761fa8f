package com.evnoro.news.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter of the home dropdown listing the other tabs' names.
 */
public class TabsSpinnerAdapter extends ArrayAdapter<String> {

    public TabsSpinnerAdapter(Context context, int layoutRes, List<String> items) {
        // layoutRes must have a TextView as its root, and each name fills it.
        super(context, layoutRes, items);
    }
}
