/*
 * Collects static bitmap helpers. They measure pixels (luminance, local density, average colour,
 * hue difference), place a screen point from the camera preview's shape, save, copy, load and
 * delete files under the app's storage folders, and render stored life, heart and head line points
 * onto a rotated, cropped image. The methods share no static state; each takes its bitmap, context
 * or file names as arguments. Most failures are caught inside, printed and passed to
 * ErrorReporter, so callers mostly receive null, false or a partly processed bitmap instead of an
 * exception.
 */
package com.evnoro.news.horoscope.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.evnoro.news.horoscope.impl.GridCell;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.utils.LineUtils.LineType;
import com.evnoro.news.util.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BitmapUtils {

    /**
     * Samples the (2·xRays+1) by (2·yRays+1) box centred on origin and stops early at the right
     * and bottom edges. Pixels off the left or top edge make getPixel throw; they are skipped and
     * left out of the count. With xRays = yRays = 1 fully inside the bitmap, nine pixels are
     * averaged, and if none are read the result is NaN.
     */
    public static float averageLuminance(final Bitmap bm, Point origin, int xRays, int yRays) {
        int rows = 0;
        double luminanceSum = 0;
        for (int l = -1 * xRays; (l <= xRays) && (origin.getX() + l < bm.getWidth()); l++) {
            for (int m = -1 * yRays; (m <= yRays) && (origin.getY() + m < bm.getHeight()); m++) {
                try {
                    luminanceSum += luminance(bm.getPixel(origin.getX() + l, origin.getY() + m));
                    rows++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The sum is divided by the number of pixels actually read, not by the box size, so
        // samples at an edge are not pulled toward 0.
        return Double.valueOf(luminanceSum / (double) rows).floatValue();
    }

    /**
     * Counts pixels brighter than GridCell.minDensity in the square from origin - yRays inclusive
     * to origin + yRays exclusive. It divides that count by (columns with any lit pixel) × (rows
     * with any lit pixel): with yRays = 2, three lit pixels spread over two columns and two rows
     * give 3 / 4 = 0.75. The square must lie inside the bitmap, because getPixel throws outside it
     * and nothing here catches that; with no lit pixel the result is NaN.
     */
    public static float densityAround(final Bitmap bm, Point origin, int yRays) {
        int litColumns = yRays * 2;
        int litRows = litColumns;
        int rays = 0;
        boolean lineContainsData;
        for (int l = origin.getX() - yRays; l < origin.getX() + yRays; l++) {
            lineContainsData = false;
            for (int n = origin.getY() - yRays; n < origin.getY() + yRays; n++) {
                if (luminance(bm.getPixel(l, n)) > GridCell.minDensity) {
                    rays++;
                    lineContainsData = true;
                }
            }
            if (!lineContainsData) {
                litColumns--;
            }
        }

        // This second pass only marks rows; the first pass already counted the lit pixels.
        for (int l = origin.getY() - yRays; l < origin.getY() + yRays; l++) {
            lineContainsData = false;
            for (int n = origin.getX() - yRays; n < origin.getX() + yRays; n++) {
                if (luminance(bm.getPixel(n, l)) > GridCell.minDensity) {
                    lineContainsData = true;
                }
            }
            if (!lineContainsData) {
                litRows--;
            }
        }

        return (float) rays / (float) (litColumns * litRows);
    }

    /**
     * Scales red, green and blue to 0..1 and weights them with the Rec. 709 luma weights, so the
     * result lies in 0..1 and alpha is ignored. White gives about 1.0 and pure green 0.7152.
     */
    public static double luminance(int color) {
        return ((((color >> 16) & 0xff) / 255.0f) * 0.2126 +
                (((color >> 8) & 0xff) / 255.0f) * 0.7152 +
                ((color & 0xff) / 255.0f) * 0.0722);
    }
    /**
     * Hues are in degrees from 0 to 360, and the difference is not wrapped, so hues 350 and 10
     * give 340.
     */
    public static double hueDifference(int color1, int color2) {
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);
        return Math.abs(hsv1[0] - hsv2[0]);
    }

    /**
     * Compute the origin point on the screen, shifted to the right when the camera size
     * is narrower than 16:9. A higher point is used when {@code landscape} is set.
     */
    public static Point computeCenter(Context context, boolean landscape, Camera.Size previewSize) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Starts at half the screen width and adds more the further the preview's width/height
        // falls below 16:9. A 1440×1080 preview (about 1.333) is 0.444 short, which is over 0.3,
        // so the ratio becomes 0.62; a 1280×720 preview is not short and keeps 0.5.
        float ratio = 0.5f;
        if (previewSize != null) {
            try {
                if (previewSize.height > 0) {
                    // deviation from a 16:9 aspect ratio
                    float deltaDouble = 1.7777778f - (float) previewSize.width / previewSize.height;
                    if (deltaDouble > 0.3) {
                        ratio = (float) (ratio + 0.12);
                    } else if (deltaDouble > 0.05) {
                        ratio = (float) (ratio + 0.06);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // On a 1080×1920 screen with ratio 0.62 this gives (669, 969). Landscape uses a third of
        // the height for y instead, which is 633.
        Point origin = new Point((int)(width * ratio),
                (int) (0.505 * height));

        if (landscape) {
            origin = new Point((int)(width * ratio),
                    (int) (height * 0.33));
        }

        return origin;
    }

    /**
     * Compute the average non-black color of the passed bitmap.
     */
    public static int averageColor(Point origin, final Bitmap bitmap, int rayLength) {
        int colorAverage = 0;
        int rows = 0;
        float totalReds = 0;
        float totalGreens = 0;
        float totalBlues = 0;
        // The square runs from origin - rayLength inclusive to origin + rayLength exclusive,
        // clipped to the bitmap. Pixels whose luminance is below ten times GridCell.minDensity are
        // skipped.
        for (int l = -1 * rayLength; l < rayLength; l++) {
            for (int u = -1 * rayLength; u < rayLength; u++) {
                if (origin.getX() + l >= 0 && origin.getY() + u >= 0
                        && origin.getX() + l < bitmap.getWidth()
                        && origin.getY() + u < bitmap.getHeight()) {
                    int color = bitmap
                            .getPixel(origin.getX() + l, origin.getY() + u);
                    if (!(luminance(color) < 10.0 * GridCell.minDensity)) {
                        totalReds = totalReds + ((color >> 16) & 0xFF);
                        totalGreens = totalGreens + ((color >> 8) & 0xFF);
                        totalBlues = totalBlues + (color & 0xFF);
                        rows++;
                    }
                }
            }
        }

        // With no qualifying pixel the method returns 0.
        if (rows == 0) {
            return colorAverage;
        }

        int red = Math.round((totalReds / rows));
        int green = Math.round((totalGreens / rows));
        int blue = Math.round((totalBlues / rows));

        // The averages are packed as 0x00RRGGBB with alpha 0; red 200, green 100 and blue 50 give
        // 0xC86432.
        colorAverage = (colorAverage + red);
        colorAverage = ((colorAverage << 8) + green);
        colorAverage = ((colorAverage << 8) + blue);

        return colorAverage;

    }

    /**
     * Save the passed bitmap as a jpeg on the filesystem.
     */
    public static void saveBitmap(Bitmap image, String name, Context context, int quality, boolean overwrite) {
        // Without a context nothing is written and nothing is reported.
        if (context == null) {
            return;
        }
        try {
            // The JPEG is compressed from a separate immutable copy, not from the caller's bitmap.
            Bitmap immutable = image.copy(image.getConfig(), false);

            File file = LocalStorage.createFile(name, "", context, overwrite);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A quality of zero or below is replaced by 100.
                if (quality <= 0) {
                    quality = 100;
                }
                immutable.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }
    }


    public static void saveBitmap(Bitmap image, String name, Context context, boolean overwrite) {
        saveBitmap(image, name, context, 100, overwrite);
    }

    /**
     * Copy passed file to another location on the filesystem.
     */
    public static boolean copyFile(File src, File dst, Context context) {
        // Try-with-resources closes both streams whether or not the copy succeeds.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop. Any exception is reported and the
        // method returns false.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return true;
        } catch (Exception e ) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }
        return false;
    }

    /**
     * Load a jpeg from the filesystem and return a bitmap.
     */
    public static Bitmap loadBitmap(final String fileName, Context context, boolean mutable, boolean readCache) {
        try {
            File base;
            // Cache reads use the cache directory. Other reads use LocalStorage's base directory
            // when it is set, else the app's files directory.
            if (readCache) {
                base = context.getCacheDir();
            } else {
                base = LocalStorage.getBaseDir() != null ? LocalStorage.getBaseDir() : context.getFilesDir();
            }
            File file = new File(base, fileName);

            FileInputStream in = null;
            // If the file cannot be opened, the failure is only printed, not reported, and
            // decoding still goes ahead.
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false the stored pixel size is kept rather than scaled for screen
            // density; inMutable lets callers draw with setPixel.
            options.inScaled = false;
            if (mutable) {
                options.inMutable = true;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }
        return null;
    }

    /**
     * Delete a file from the cache directory.
     */
    public static void deleteFile(final String fileName, Context context) {
        try {
            File base = context.getCacheDir();
            File file = new File(base, fileName);
            // Only the cache directory is touched, and the result of delete is ignored, so a
            // missing file passes without notice.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the image, rotate it, draw the stored lines on it and crop it.
     */
    public static Bitmap renderLinesImage(Activity context, String fileName, LineType type, float crop_x,
                                          float crop_y, float crop_botm, float scale, boolean doCrop,
                                          boolean overwrite) {
        // e keeps the latest setPixel failure from the drawing loop below.
        Exception e = null;
        Bitmap bitmap = null;
        try {
            File base = LocalStorage.getBaseDir() == null ? context.getFilesDir() : LocalStorage.getBaseDir();
            File file = new File(base, fileName);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            // The image is decoded at half width and height, and mutable so that points can be
            // drawn into it.
            opts.inSampleSize = 2;
            opts.inMutable = true;
            FileInputStream in = new FileInputStream(file.getAbsolutePath());
            bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();

            Matrix m = new Matrix();
            m.postRotate(90f);
            // The image is turned a quarter turn, so point coordinates apply to the rotated image.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            Map<String, Set<Point>> lines = new HashMap<String, Set<Point>>();
            // pw and ph set the block drawn per point to the integer part of scale, which is 1 at
            // scale 1.25.
            int pw = (int) scale;
            int ph = (int) scale;

            Set<Point> points = null;

            // When doCrop is set the cases fall through: LIFE_LINE loads all three lines,
            // HEART_LINE loads heart and head, and HEAD_LINE loads only head. Without doCrop only
            // the requested line is loaded.
            switch (type){
                case LIFE_LINE:

                    // overwrite picks the "saved_" file, read with readPointsWithFormat; otherwise
                    // the "current_" file is read with readPoints.
                    File lifeFile = new File(base, overwrite ? "saved_" + LineUtils.LineType.LIFE_LINE.name() : "current_"+LineType.LIFE_LINE.name());
                    points = overwrite ? LocalStorage.readPointsWithFormat(lifeFile, context) : LocalStorage.readPoints(lifeFile, context);
                    lines.put(LineType.LIFE_LINE.name(), points);

                    if (!doCrop)
                        break;
                case HEART_LINE:
                    File heartFile = new File(base, overwrite ? "saved_" + LineUtils.LineType.HEART_LINE.name() : "current_"+LineType.HEART_LINE.name());
                    points = overwrite ? LocalStorage.readPointsWithFormat(heartFile, context) : LocalStorage.readPoints(heartFile, context);
                    lines.put(LineType.HEART_LINE.name(), points);

                    if (!doCrop)
                        break;
                case HEAD_LINE:
                    File headFile = new File(base, overwrite ? "saved_" + LineUtils.LineType.HEAD_LINE.name() : "current_"+LineType.HEAD_LINE.name());
                    points = overwrite ? LocalStorage.readPointsWithFormat(headFile, context) : LocalStorage.readPoints(headFile, context);
                    lines.put(LineType.HEAD_LINE.name(), points);

            }

            // Only a scale of exactly 1.25 turns on the widening below.
            boolean resize = scale == 1.25f;


            for (String line : lines.keySet()) {
                points = lines.get(line);
                for (Point point : points) {

                    Float lineX = point.getX() * scale;
                    Float lineY = point.getY() * scale;
                    int colour;
                    int x = lineX.intValue();
                    int y = lineY.intValue();

                    // Each line type gets its own fixed colour, and the life line takes the last
                    // branch.
                    if (line.equals(LineType.HEAD_LINE.name())) {
                        colour = Color.parseColor("#02a746");
                    } else if (line.equals(LineType.HEART_LINE.name())) {
                        colour = Color.parseColor("#F44336");
                    } else {
                        colour = Color.parseColor("#536dfe");
                    }


                    // At scale 1.25 a point at x = 3 lands at 3.75; the fraction 0.75 is above
                    // 0.6, so the block widens to columns 3 and 4. pw and ph are declared outside
                    // the point loop, so once widened they stay at 2 for later points.
                    if (resize && lineX - x > 0.6f) {
                        pw = 2;
                    }

                    for (int l = 0; l < pw; l++) {

                        // Blocks are clipped at the right and bottom edges. A negative coordinate
                        // makes setPixel throw instead; that failure is caught and kept in e.
                        if (x + l >= bitmap.getWidth()) {
                            break;
                        }

                        if (resize && lineY - y > 0.6f) {
                            ph = 2;
                        }


                        for (int u = 0; u < ph; u++) {

                            if (y + u >= bitmap.getHeight()) {
                                break;
                            }

                            try {
                                bitmap.setPixel(x + l, y + u, colour);
                            } catch (Exception d) {
                                e = d;
                                d.printStackTrace();
                            }

                        }
                    }
                    // Reporting happens once per point, not once per pixel.
                    if (e != null) {
                        ErrorReporter.report(e, context);
                    }
                }

            }

            // Cropping runs only when crop_x or crop_y is positive, so crop_botm alone does
            // nothing. A 1000×2000 image with crop_x 0.1, crop_y 0.2 and crop_botm 0.1 gives x
            // offset 100, y offset 400, width 900 and height 1400.
            if (crop_x > 0 || crop_y > 0) {
                bitmap = Bitmap.createBitmap(bitmap,
                        (int) (bitmap.getWidth() * crop_x), // x-offset
                        (int) (bitmap.getHeight() * crop_y), // y-offset
                        (int) (bitmap.getWidth() * (1.0f - crop_x)), // Width
                        // x
                        (int) (bitmap.getHeight() * (1.0f - crop_y
                                - crop_botm)) // Height
                        // y
                );
            }
        } catch (Exception e2) {
            // After any failure the bitmap is returned as far as it got, which may be null,
            // unrotated or uncropped.
            e2.printStackTrace();
            ErrorReporter.report(e2, context);
        }
        return bitmap;
    }

    /**
     * Write text on the passed bitmap.
     */
    public static Bitmap drawLabel(Bitmap rootView, String label, Context context, Point leftMargin) {
        // The text size is 10 scaled pixels, so it follows the user's font scale.
        float scaledDpi = context.getResources().getDisplayMetrics().scaledDensity;
        Canvas canvas = new Canvas(rootView);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.parseColor("#6D4C41"));
        int fontSize = (int) (10 * scaledDpi);
        textPaint.setTextSize(fontSize);
        textPaint.setShadowLayer(0.7f, 0f, 0.5f, Color.WHITE);

        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        // Centres the measured text on the bitmap; a non-null leftMargin then shifts that point in
        // both x and y.
        int x = (rootView.getWidth() - bounds.width()) / 2;
        int y = (rootView.getHeight() + bounds.height()) / 2;

        if (leftMargin != null) {
            x += leftMargin.getX();
            y += leftMargin.getY();
        }
        canvas.save();
        // Text is drawn on a canvas rotated 270 degrees about its centre, so x and y are rotated
        // coordinates, and restore undoes the rotation. The passed bitmap is drawn on directly,
        // and Canvas accepts it only if it is mutable.
        canvas.rotate(270.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.drawText(label, x, y, textPaint);
        canvas.restore();
        return rootView;
    }

    public static Bitmap flipHorizontally(Bitmap source, Context context) {
        Bitmap flipped = null;
        try {
            Matrix m = new Matrix();
            // A negative x scale mirrors the image left to right. On failure the error is reported
            // and null is returned.
            m.preScale(-1, 1);
            flipped = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
        return flipped;
    }

    public static Bitmap captureView(View view, int width, int height) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // non-zero size, because createBitmap rejects zero dimensions.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        return b;
    }
}
