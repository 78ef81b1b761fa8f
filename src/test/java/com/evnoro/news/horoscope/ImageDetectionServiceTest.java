/*
 * Robolectric tests for the palm-line analysis service, fed synthetic photos drawn with the
 * Android canvas in native graphics mode. A run writes filesDir/hand.jpg, starts the service,
 * waits for the life line file, then reads the three current_*_LINE files as JSON arrays of x/y
 * points. Receivers registered through listen() add to the shared received list, so both the order
 * and the number of render and invalid-image broadcasts can be checked. palmPhoto and flatPhoto
 * are package-visible so PalmReadingTest reuses the same images.
 */
package com.evnoro.news.horoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.evnoro.news.BackendRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDetectionServiceTest {

    /**
     * Index k follows this order everywhere: 0 head, 1 heart, 2 life. It is used for the file
     * names, the JSON array and getLineFlags.
     */
    private static final String[] LINES = {"HEAD", "HEART", "LIFE"};

    @Rule public BackendRule backend = new BackendRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled from receiver callbacks. It holds the action when no extra is named, otherwise the
     * named string extra.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * A right palm, fingers up, skin-coloured with darker head, heart and life creases on a noisy
     * ground, saved as the camera's 1200x900 landscape JPEG (the service turns it a quarter clockwise
     * and analyses it at 360x480).
     */
    static File palmPhoto(File file) throws Exception {
        return save(palm(), file);
    }

    /** One flat colour, same size. */
    static File flatPhoto(File file) throws Exception {
        // A 900x1200 portrait in one colour, so there are no creases to find.
        Bitmap portrait = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(0xffe0b090);
        return save(portrait, file);
    }

    private static Bitmap palm() {
        int w = 900, h = 1200;
        Bitmap portrait = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(portrait);
        Paint paint = new Paint();
        // A fixed seed draws the same noise on every call, so repeated runs analyse identical
        // images.
        Random random = new Random(7);
        for (int y = 0; y < h; y += 3) {
            for (int x = 0; x < w; x += 3) {
                // nextInt(60) gives 0..59, so g is 50..109 and the blue channel g + 20 stays at or
                // below 129.
                int g = 50 + random.nextInt(60);
                // Packs ARGB with opaque alpha, e.g. g = 50 gives 0xff323246.
                paint.setColor(0xff000000 | g << 16 | g << 8 | (g + 20));
                canvas.drawRect(x, y, x + 3, y + 3, paint);
            }
        }
        paint.setAntiAlias(true);
        paint.setColor(0xffe0b090);
        // The palm oval and the four fingers are placed at fractions of w and h. The first finger
        // spans x 180..279 and y 60..600, and each further finger sits 135 px to the right.
        canvas.drawOval(new RectF(0.15f * w, 0.35f * h, 0.81f * w, 0.95f * h), paint);
        for (int i = 0; i < 4; i++) {
            canvas.drawRoundRect(new RectF((0.2f + 0.15f * i) * w, 0.05f * h, (0.31f + 0.15f * i) * w, 0.5f * h), 40, 40, paint);
        }
        paint.setColor(0xff966450);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        // The third stroke runs down the palm from (405, 684) to (468, 1044). Scaled to a 480
        // height, 1044 becomes 417.6, the y 418 that lifeLineFollowsItsCreaseToTheEnd names.
        Path creases = new Path();
        creases.moveTo(0.2f * w, 0.54f * h);
        creases.quadTo(0.38f * w, 0.55f * h, 0.56f * w, 0.59f * h);
        creases.moveTo(0.4f * w, 0.48f * h);
        creases.quadTo(0.6f * w, 0.45f * h, 0.76f * w, 0.47f * h);
        creases.moveTo(0.45f * w, 0.57f * h);
        creases.quadTo(0.46f * w, 0.75f * h, 0.52f * w, 0.87f * h);
        canvas.drawPath(creases, paint);
        return portrait;
    }

    private static File save(Bitmap portrait, File file) throws Exception {
        // The landscape is sized with the portrait's width and height swapped, e.g. 900x1200
        // becomes 1200x900.
        Bitmap landscape = Bitmap.createBitmap(portrait.getHeight(), portrait.getWidth(), Bitmap.Config.ARGB_8888);
        Matrix turn = new Matrix();
        // Rotating -90 maps (x, y) to (y, -x), and translating by the portrait width gives (y, w -
        // x). The portrait's top edge thus lands on the left, and a quarter clockwise turn
        // restores it.
        turn.postRotate(-90);
        turn.postTranslate(0, portrait.getWidth());
        new Canvas(landscape).drawBitmap(portrait, turn, null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 is lossy, so the service never sees the exact drawn pixels.
            landscape.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void listen(String action, final String extra) {
        // Registered on the application context with the action prefixed by android.intent.action,
        // e.g. "RENDER_IMAGE_INTENT" becomes android.intent.action.RENDER_IMAGE_INTENT.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(extra == null ? intent.getAction() : intent.getStringExtra(extra));
            }
        }, new IntentFilter("android.intent.action." + action));
    }

    /** Starts the service on filesDir/hand.jpg as CamActivityFragment does; its worker runs on. */
    private void analyse() {
        // isLeft false matches the right palm that palmPhoto draws.
        Intent intent = new Intent(context, ImageDetectionService.class).putExtra("isLeft", false);
        // startCommand takes flags 0 and start id 1. The analysis continues on a worker thread, so
        // callers wait on the output files.
        Robolectric.buildService(ImageDetectionService.class, intent).create().startCommand(0, 1);
    }

    private File lineFile(String line) {
        return new File(context.getFilesDir(), "current_" + line + "_LINE");
    }

    private JSONArray analyseLines() throws Exception {
        analyse();
        // A non-empty life file is taken as the sign that all three line files are written.
        BackendRule.waitFor(() -> lineFile("LIFE").length() > 0);
        JSONArray lines = new JSONArray();
        for (String line : LINES) {
            lines.put(new JSONArray(new String(Files.readAllBytes(lineFile(line).toPath()))));
        }
        return lines;
    }

    @Test
    public void palmPhotoGivesThreeLinesThenPicAndRendersInOrder() throws Exception {
        palmPhoto(new File(context.getFilesDir(), "hand.jpg"));
        listen("RENDER_IMAGE_INTENT", "animation");

        JSONArray lines = analyseLines();
        // One flag per line, in LINES order, and each must be set.
        boolean[] flags = ImageDetectionService.getLineFlags();
        for (int k = 0; k < 3; k++) {
            JSONArray points = lines.getJSONArray(k);
            assertTrue(LINES[k] + " " + points.length(), points.length() > 5);
            assertTrue(flags[k]);
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                // Every point must lie inside the 360x480 analysis frame.
                assertTrue(point.getInt("x") >= 0 && point.getInt("x") < 360);
                assertTrue(point.getInt("y") >= 0 && point.getInt("y") < 480);
            }
        }
        // Nothing renders before START_DISPLAY is sent.
        assertTrue(received.isEmpty());

        // After START_DISPLAY, four animation names must arrive in exactly this order.
        context.sendBroadcast(new Intent("android.intent.action.START_DISPLAY"));
        BackendRule.waitFor(() -> received.size() >= 2);
        BackendRule.waitFor(() -> received.size() >= 4);
        assertEquals(Arrays.asList("slide", "alongX", "alongXNeg", "alongY"), received);
        // The analysed picture is saved as filesDir/pic at the analysis size.
        Bitmap pic = BitmapFactory.decodeFile(new File(context.getFilesDir(), "pic").getPath());
        assertEquals(360, pic.getWidth());
        assertEquals(480, pic.getHeight());
    }

    @Test
    public void samePhotoAnalysedAgainGivesSameLines() throws Exception {
        palmPhoto(new File(context.getFilesDir(), "hand.jpg"));
        JSONArray first = analyseLines();
        for (int run = 0; run < 2; run++) {
            // The old life file is deleted, so the wait in analyseLines sees this run's output,
            // not the previous run's.
            lineFile("LIFE").delete();
            JSONArray again = analyseLines();
            for (int k = 0; k < 3; k++) {
                // Lines are compared as point sets, so only the order of points may differ between
                // runs.
                assertEquals(LINES[k], points(first.getJSONArray(k)), points(again.getJSONArray(k)));
            }
        }
    }

    private static Set<String> points(JSONArray line) throws Exception {
        Set<String> points = new HashSet<>();
        for (int i = 0; i < line.length(); i++) {
            points.add(line.getJSONObject(i).toString());
        }
        return points;
    }

    private static int max(JSONArray line, String axis) throws Exception {
        // Starting at -1 means an empty line returns -1 and fails the bound checks.
        int max = -1;
        for (int i = 0; i < line.length(); i++) {
            max = Math.max(max, line.getJSONObject(i).getInt(axis));
        }
        return max;
    }

    @Test
    public void lifeLineFollowsItsCreaseToTheEnd() throws Exception {
        // at 360x480 the life crease ends at y 418
        palmPhoto(new File(context.getFilesDir(), "hand.jpg"));
        int lifeEnd = max(analyseLines().getJSONArray(2), "y");
        // The life trace is index 2 and must pass y 380, well along its crease that ends at 418.
        assertTrue("life line ends at y " + lifeEnd, lifeEnd > 380);
    }

    @Test
    public void backendStoresUploadAndItsNohandSendsInvalidImage() throws Exception {
        File hand = new File(context.getFilesDir(), "hand.jpg");
        listen("INVALID_IMAGE", null);
        palmPhoto(hand);
        analyseLines();
        // Exactly one upload is expected from the single analysis.
        BackendRule.waitFor(() -> backend.server.getUploadNames().size() == 1);
        String name = backend.server.getUploadNames().get(0);
        // The stored name must be "test" followed by digits and ".jpg".
        assertTrue(name, name.matches("test\\d+\\.jpg"));
        byte[] upload = backend.server.getUpload(name);
        // The uploaded image is 360 wide, i.e. the analysis-size picture.
        assertEquals(360, BitmapFactory.decodeByteArray(upload, 0, upload.length).getWidth());

        // a grey card with four thin lines 10 levels darker across the bands the device's hand
        // check reads: lines to the device, one flat colour (deviation within 4 levels) to the backend
        Bitmap faint = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        // The ground channel 0x7c is 124 and the line channel 0x72 is 114, giving the 10-level
        // difference.
        faint.eraseColor(0xff7c7c7c);
        Paint paint = new Paint();
        paint.setColor(0xff727272);
        paint.setStrokeWidth(10);
        // drawLines reads groups of x0, y0, x1, y1: two full-width lines at y 549 and 608, and two
        // full-height lines at x 369 and 469.
        new Canvas(faint).drawLines(new float[]{0, 549, 900, 549, 0, 608, 900, 608, 369, 0, 369, 1200, 469, 0, 469, 1200}, paint);
        save(faint, hand);
        // The old life file is deleted, so the wait below is for this run.
        lineFile("LIFE").delete();
        analyse();
        BackendRule.waitFor(() -> received.size() > 0 && lineFile("LIFE").length() > 0);
        // Only one entry is allowed, the INVALID_IMAGE action; no render receiver is registered in
        // this test.
        assertEquals(Arrays.asList("android.intent.action.INVALID_IMAGE"), received);
    }
}
