package com.evnoro.news.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.evnoro.news.R;
import com.evnoro.news.horoscope.utils.LineUtils;

/**
 * Reading text for a palm line. The first line is the summary (from the line's span), then one
 * line each for its slope, its strength and the palm's brightness. The current reading of each
 * line is kept in "data" under headLineTmp/heartLineTmp/lifeLineTmp for the save step.
 */
public class ReadingGenerator {

    public static String generate(Activity activity, LineUtils.LineType lineType, int span, double slope,
                                  float strength, float luminance, String savedResult) {
        String result = savedResult;
        // A saved reading is used word for word and still rewritten to the temporary key below.
        if (result == null) {
            Resources res = activity.getResources();
            boolean longLine;
            int summary;
            switch (lineType) {
                case HEAD_LINE:
                    // A span exactly at the limit counts as short. The limit is 40 here, 30 for
                    // the heart line and 50 in the default branch.
                    longLine = span > 40;
                    summary = longLine ? R.string.reading_head_long : R.string.reading_head_short;
                    break;
                case HEART_LINE:
                    longLine = span > 30;
                    summary = longLine ? R.string.reading_heart_long : R.string.reading_heart_short;
                    break;
                // Covers the life line and any other type.
                default:
                    longLine = span > 50;
                    summary = longLine ? R.string.reading_life_long : R.string.reading_life_short;
                    break;
            }
            // Below -0.2 reads as rising, above 0.2 as falling, and -0.2 to 0.2 inclusive as
            // straight.
            int slopeText = slope < -0.2 ? R.string.reading_slope_rising
                    : slope > 0.2 ? R.string.reading_slope_falling : R.string.reading_slope_straight;
            result = res.getString(summary) + "\n" + res.getString(slopeText)
                    + "\n" + res.getString(strength > 0.5f ? R.string.reading_strength_deep : R.string.reading_strength_faint)
                    + "\n" + res.getString(luminance > 0.5f ? R.string.reading_palm_light : R.string.reading_palm_dark);
        }
        // commit is synchronous, so the save step can read the reading right away.
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString(getKeyPrefix(lineType) + "LineTmp", result).commit();
        return result;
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
            // Other types get null, which would make the key "nullLineTmp".
            default:
                return null;
        }
    }
}
