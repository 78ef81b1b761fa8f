/*
 * Saves a set of points to a file as a JSON array of objects with x, y and pixel fields, and reads
 * such a file back into a set. A failed write is logged and reported through ErrorReporter rather
 * than thrown, while a failed read is printed and rethrown.
 */
package com.evnoro.news.horoscope.utils;

import android.content.Context;
import android.util.Log;

import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.util.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointStore {

    public static File savePoints(Set<Point> points, File target,
                                  Context context) throws JSONException {
        JSONArray pointsArray = new JSONArray();
        for (Point point : points) {
            JSONObject entry = new JSONObject();
            entry.put("x", point.x);
            entry.put("y", point.y);
            entry.put("pixel", point.pixel);
            pointsArray.put(entry);
        }
        // The target is returned even when the write failed.
        writeText(pointsArray.toString(), target, context);
        return target;
    }

    private static void writeText(String text, File target, Context context) {
        try (FileOutputStream fout = new FileOutputStream(target);
             OutputStreamWriter os = new OutputStreamWriter(fout)) {
            os.write(text);
            os.flush();

        } catch (Exception e) {
            Log.e("Exception",
                    "File write failed: " + e.toString());
            ErrorReporter.report(e, context);
        }
    }

    public static Set<Point> loadPoints(File source, Context context)
            throws JSONException {
        Set<Point> points = new HashSet<Point>();
        try {
            String text = LocalStorage.readFileText(source, context);
            JSONArray pointsArray = new JSONArray(text);
            for (int i = 0; i < pointsArray.length(); i++) {
                JSONObject entry = pointsArray.getJSONObject(i);
                // Points equal to one already read collapse into a single set entry.
                points.add(pointFromJson(entry));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return points;
    }

    public static Point pointFromJson(JSONObject entry) throws JSONException {
        // getInt throws JSONException when a key is missing or cannot be read as a number, so
        // every entry needs all three keys.
        int x = entry.getInt("x");
        int y = entry.getInt("y");
        int pixel = entry.getInt("pixel");
        return new Point(x, y, pixel);
    }

}
