/*
 * Reads and writes palm-line point files in app storage. loadLine builds a file name from the line
 * type and whether the saved or current copy is wanted, then reads it through readPoints or
 * readPointsWithFormat. Failures are printed and reported through ErrorReporter, and callers get
 * an empty result instead of an exception. createFile prepares an empty file in the cache or
 * storage directory, and readFileText returns a file's text.
 */
package com.evnoro.news.horoscope.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.util.ErrorReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;

public class LocalStorage {

    /**
     * When baseDir is null, loadLine and createFile fall back to the app's files directory.
     */
    private static File baseDir;

    /**
     * Returns the collection's own point set, or a fresh empty set when the collection or its set
     * is null, so callers can iterate without null checks.
     */
    public static Set<Point> getPoints(PointCollection pointCollection) {
        Set<Point> points;
        if (pointCollection == null || pointCollection.getPoints() == null) {
            points = new HashSet<Point>();
        }
        else {
            points = pointCollection.getPoints();
        }
        return points;
    }

    public static PointCollection loadLine(LineUtils.LineType lineType, Context context, boolean readSavedLine) {
        PointCollection currentLine = new PointCollection();

        try {
            File readDir = getBaseDir();
            if (readDir == null) {
                readDir = context.getFilesDir();
            }
            // Names look like current_HEART_LINE or saved_HEART_LINE, built from the enum
            // constant's name.
            File readFile = new File(readDir, (readSavedLine ? "saved_" : "current_") + lineType.name());
            // Only saved lines go through the format check; current lines are read with PointStore
            // directly.
            Set<Point> pointsRead = readSavedLine ? readPointsWithFormat(readFile, context)
                    : readPoints(readFile, context);

            currentLine.addAll(pointsRead);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }

        return currentLine;
    }

    public static Set<Point> readPoints(File file, Context context) {
        Set<Point> pointsRead = new HashSet<Point>();
        try {

            pointsRead = PointStore.loadPoints(file, context);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }
        return pointsRead;
    }

    public static Set<Point> readPointsWithFormat(File file, Context context) {
        Set<Point> pointsRead = new HashSet<Point>();
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The flag in the private "data" preferences defaults to false, so without it the file is
        // read as a Java-serialized Set of Point.
        boolean newFormat = prefs.getBoolean("newSaveFormat", false);
        if (newFormat) {
            try {

                pointsRead = PointStore.loadPoints(file, context);

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e, context);
            }
        }
        else {
            // try-with-resources closes both streams even when readObject fails, and any failure
            // leaves the empty set as the result.
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                pointsRead = (Set<Point>) ois.readObject();

            } catch (FileNotFoundException fileNotFound) {
                fileNotFound.printStackTrace();
                ErrorReporter.report(fileNotFound, context);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e, context);
            }

        }


        return pointsRead;
    }

    public static File getBaseDir() {
        return baseDir;
    }

    public static File createFile(String filename, String uniquePart, Context context,boolean temp) {
        File newFile = null;

        try {
            File writeDir = context.getFilesDir();
            // Temporary files go to the cache directory and ignore baseDir.
            if(temp)writeDir =context. getCacheDir();
            else if (getBaseDir() != null) {
                writeDir = getBaseDir();
            }

            newFile = new File(writeDir, filename + uniquePart);
            if (!newFile.exists()) {
                Log.d("Creating file: ", newFile.createNewFile() + "");
            } else { //Delete  and Create Empty File and then return back
                newFile.delete();
                newFile.createNewFile();
            }
            Log.d("LOCAL_STORAGE", newFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }

        // Returns null only when an exception occurs before the File object is built; a failed
        // creation still returns the File.
        return newFile;
    }

    public static String readFileText(File file, Context context) {
        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            // Lines are joined without separators, so a two-line file reads as one string.
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (Exception e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            ErrorReporter.report(e, context);
        }

        // Any read failure yields an empty string.
        return ret;
    }
}
