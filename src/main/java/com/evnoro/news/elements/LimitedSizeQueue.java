package com.evnoro.news.elements;

import java.util.ArrayList;

/** A list that keeps at most maxSize items, dropping the oldest. */
public class LimitedSizeQueue<K> extends ArrayList<K> {

    private final int maxSize;

    public LimitedSizeQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(K k) {
        boolean added = super.add(k);
        // E.g. with maxSize 3, adding a, b, c, d leaves b, c, d. maxSize must not be negative.
        while (size() > maxSize) {
            remove(0);
        }
        return added;
    }
}
