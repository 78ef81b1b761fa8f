/*
 * Immutable pixel position that carries the pixel's sampled value and can be serialized.
 */
package com.evnoro.news.horoscope.impl;

import java.io.Serializable;

/** A pixel position of the palm photo with the pixel's value; equal by position. */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int x;
    public final int y;
    public final int pixel;

    public Point(int x, int y) {
        this(x, y, 0);
    }

    public Point(int x, int y, int pixel) {
        this.x = x;
        this.y = y;
        this.pixel = pixel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getValue() {
        return pixel;
    }

    @Override
    public boolean equals(Object o) {
        // The pixel value is ignored, so two samples at the same spot are equal and collapse to
        // one in a set.
        if (!(o instanceof Point)) {
            return false;
        }
        Point other = (Point) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // Uses only x and y, which keeps it consistent with equals; for example, (2,5) hashes to
        // 67.
        return 31 * x + y;
    }
}
