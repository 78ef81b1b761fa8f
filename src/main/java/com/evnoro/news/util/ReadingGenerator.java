package com.evnoro.news.util;

import android.app.Activity;

import com.evnoro.news.horoscope.utils.LineUtils;

/**
 * Reading text for a palm line. Plain for now: generate gives no text yet.
 */
public class ReadingGenerator {

    public static String generate(Activity activity, LineUtils.LineType lineType, int span, double slope,
                                  float strength, float luminance, String savedResult) {
        return null;
    }

    // Key prefix of a line's saved reading: "head", "heart" or "life"
    public static String getKeyPrefix(LineUtils.LineType lineType) {
        switch (lineType) {
            case HEAD_LINE:
                return "head";
            case HEART_LINE:
                return "heart";
            case LIFE_LINE:
                return "life";
            default:
                return null;
        }
    }
}
