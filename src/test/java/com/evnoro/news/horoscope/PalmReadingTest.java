/*
 * Robolectric tests of the palm reading flow, from the palmistry home screen through the camera,
 * the analysis service and the hand animation to the tabbed results. The PictureCamera shadow is
 * installed, and the camera.picture system property names the photo that the capture must produce.
 * takePicture grants the camera permission, releases a hand button, runs the countdown and waits
 * for the service start. accept runs that service and presses Accept, and results() draws the hand
 * animation until the camera finishes, then opens ResultsViewActivity from the intent it started.
 * cam and opened hold the screen and controller of the last capture for tests that inspect or
 * destroy it.
 */
package com.evnoro.news.horoscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoro.news.BackendRule;
import com.evnoro.news.R;
import com.evnoro.news.horoscope.anim.FrameAnimationDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PictureCamera.class)
public class PalmReadingTest {

    @Rule public BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private CamActivity cam;
    private ActivityController<CamActivity> opened;

    // Releases a hand button on the palmistry home
    private PalmistryHomeActivity pressHand(int button) {
        // Only an ACTION_UP at (5, 5) is dispatched, with no ACTION_DOWN; this is the release that
        // the home screen acts on.
        PalmistryHomeActivity home = Robolectric.setupActivity(PalmistryHomeActivity.class);
        View hand = home.findViewById(button);
        long now = SystemClock.uptimeMillis();
        hand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        return home;
    }

    // Camera permission granted: the hand button opens the camera, whose countdown takes the picture
    private CamActivity takePicture(int button, File photo) throws Exception {
        // Set before the camera screen is built, so the capture uses this photo.
        System.setProperty("camera.picture", photo.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = shadowOf(pressHand(button)).getNextStartedActivity();
        opened = Robolectric.buildActivity(CamActivity.class, camera).setup();
        CamActivity cam = opened.get();
        // Once the countdown shows, 11 seconds of main looper time run it out.
        until(() -> cam.findViewById(R.id.countdown_layout).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // peek leaves the intent in place, so accept can still take it with getNextStartedService.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        return cam;
    }

    // Runs the started analysis and accepts the picture
    private void accept(CamActivity cam) throws Exception {
        // The service is built from the intent the camera sent, so it gets the isLeft value of the
        // chosen hand.
        Robolectric.buildService(ImageDetectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Accept is pressed only once something listens for START_DISPLAY, the broadcast that
        // starts rendering in ImageDetectionServiceTest.
        until(() -> shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.START_DISPLAY")));
        cam.findViewById(R.id.accept).performClick();
    }

    // A palm photo through capture, analysis and Accept; the hand animation is drawn until the results open
    private ResultsViewActivity results() throws Exception {
        return results(ImageDetectionServiceTest.palmPhoto(new File(app.getCacheDir(), "palm.jpg")));
    }

    private ResultsViewActivity results(File photo) throws Exception {
        cam = takePicture(R.id.takePictureMale, photo);
        accept(cam);
        // The content root's first child is the screen layout, whose first child is the hand
        // animation view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0);
        HandAnimationView hand = (HandAnimationView) layout.getChildAt(0);
        // A 320x470 offscreen canvas. The hand is drawn only while it is dirty or has no animation
        // yet, and the loop ends when the camera screen is finishing.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        until(() -> {
            if (hand.isDirty() || hand.getCurrentAnimation() == null)
                hand.draw(screen);
            return cam.isFinishing();
        });
        return Robolectric.buildActivity(ResultsViewActivity.class, shadowOf(cam).getNextStartedActivity()).setup().get();
    }

    // The hand animation that Accept puts on the camera screen
    private static HandAnimationView hand(CamActivity cam) {
        return (HandAnimationView) ((ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    // Draws the hand frame after frame, from the start of the animation until it stops
    private static void play(HandAnimationView hand, Canvas screen, String animation) throws Exception {
        // Waits for the named animation to start, then draws until it no longer asks to be
        // redrawn.
        until(() -> animation.equals(hand.getCurrentAnimation()));
        while (hand.isDirty())
            hand.draw(screen);
    }

    private static View tab(ResultsViewActivity results, int position) throws Exception {
        ViewPager pager = (ViewPager) results.findViewById(R.id.results_viewpager);
        // The item is selected first, so the adapter's fragment has a view; the text is then
        // awaited because it fills asynchronously.
        pager.setCurrentItem(position);
        View view = ((LineTabsAdapter) pager.getAdapter()).getItem(position).getView();
        until(() -> ((TextView) view.findViewById(R.id.results_text)).getText().length() > 0);
        return view;
    }

    // A tab's whole reading, opened with View more
    private static String reading(ResultsViewActivity results, int position) throws Exception {
        View view = tab(results, position);
        // more_text expands the tab to the whole reading.
        view.findViewById(R.id.more_text).performClick();
        return text(view, R.id.results_text);
    }

    // The palm photo at a quarter of its brightness: another hand
    private File darkPalmPhoto() throws Exception {
        File palm = ImageDetectionServiceTest.palmPhoto(new File(app.getCacheDir(), "palm.jpg"));
        // The decoded bitmap is immutable, so a mutable copy is taken before drawing on it.
        Bitmap photo = BitmapFactory.decodeFile(palm.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        // MULTIPLY by 0x40 per channel scales each channel by 64/255, e.g. 200 becomes about 50.
        new Canvas(photo).drawColor(0xff404040, PorterDuff.Mode.MULTIPLY);
        File file = new File(app.getCacheDir(), "dark.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Idles the main looper, moving its clock on, until the condition holds
    private static void until(Callable<Boolean> condition) throws Exception {
        // A three-minute wall-clock limit.
        long end = System.currentTimeMillis() + 180000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each pass moves the looper clock 20 ms and sleeps 20 ms of real time, so worker
            // threads also make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void pickingAHandTakesThePicture() throws Exception {
        File photo = ImageDetectionServiceTest.palmPhoto(new File(app.getCacheDir(), "palm.jpg"));
        CamActivity cam = takePicture(R.id.takePictureFemale, photo);

        // The captured hand.jpg must equal the supplied photo byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(app.getFilesDir(), "hand.jpg").toPath()));
        assertEquals(View.VISIBLE, cam.findViewById(R.id.accept_reject).getVisibility());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ImageDetectionService.class.getName(), service.getComponent().getClassName());
        // The female button must start the service with isLeft true.
        assertTrue(service.getBooleanExtra("isLeft", false));
    }

    @Test
    public void acceptPlaysTheAnalysisIntoTheResults() throws Exception {
        ResultsViewActivity results = results();

        ViewGroup layout = (ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the camera layout is the analyzing overlay: a text and a four-frame
        // animation.
        ViewGroup analyzing = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(app.getString(R.string.analyzing), ((TextView) analyzing.getChildAt(0)).getText());
        assertEquals(4, ((FrameAnimationDrawable) ((ImageView) analyzing.getChildAt(1)).getDrawable()).getNumberOfFrames());
        // The slide layout's first child holds the tab titles Head, Heart and Life.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) results.findViewById(R.id.results_slide_layout)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Head", ((TextView) tabs.getChildAt(0)).getText());
        assertEquals("Heart", ((TextView) tabs.getChildAt(1)).getText());
        assertEquals("Life", ((TextView) tabs.getChildAt(2)).getText());
        assertTrue(results.getScaleRatio() > 0);
    }

    @Test
    public void theSlideEndsOnceAndEachLineIsRevealedToItsEnd() throws Exception {
        cam = takePicture(R.id.takePictureMale, ImageDetectionServiceTest.palmPhoto(new File(app.getCacheDir(), "palm.jpg")));
        accept(cam);
        HandAnimationView hand = hand(cam);
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

        play(hand, screen, "slide");
        hand.invalidate();
        // The redraw must not add a second overlay, so the hand's parent still has two children.
        hand.draw(screen); // drawn again, as the window may be: still one loading animation
        assertEquals(2, ((ViewGroup) hand.getParent()).getChildCount());
        for (String line : new String[]{"alongX", "alongXNeg"}) {
            play(hand, screen, line);
            // After each line plays, the shown bitmap is the same object as the hand bitmap.
            assertSame(line, hand.getBitmap(), hand.getHandBitmap()); // the whole line stays shown
        }
    }

    @Test
    public void aLineComingWhileTheHandIsNotDrawnLeavesTheScreenFree() throws Exception {
        cam = takePicture(R.id.takePictureMale, ImageDetectionServiceTest.palmPhoto(new File(app.getCacheDir(), "palm.jpg")));
        accept(cam);
        HandAnimationView hand = hand(cam);

        // nothing draws the hand, as when the app is in the background, until a line plays
        long[] longest = {0, System.currentTimeMillis()};
        until(() -> {
            longest[0] = Math.max(longest[0], System.currentTimeMillis() - longest[1]);
            longest[1] = System.currentTimeMillis();
            return String.valueOf(hand.getCurrentAnimation()).startsWith("along");
        });
        // Each poll idles the main looper, so any gap of 5 s or more means the main thread was
        // held up while the hand was undrawn.
        assertTrue(longest[0] + " ms", longest[0] < 5000);
    }

    @Test
    public void eachTabShowsAReadingAndTheLineImage() throws Exception {
        ResultsViewActivity results = results();

        // Each row holds a tab's long and short reading, and the collapsed text must be one of the
        // two.
        int[][] summaries = {{R.string.reading_head_long, R.string.reading_head_short},
                {R.string.reading_heart_long, R.string.reading_heart_short}, {R.string.reading_life_long, R.string.reading_life_short}};
        for (int i = 0; i < 3; i++) {
            View view = tab(results, i);
            String reading = text(view, R.id.results_text);
            assertTrue(reading, Arrays.asList(app.getString(summaries[i][0]), app.getString(summaries[i][1])).contains(reading));
            view.findViewById(R.id.more_text).performClick();
            // The expanded reading has four lines.
            assertEquals(4, text(view, R.id.results_text).split("\n").length);
            assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.handResultsView)).getDrawable()).getBitmap());
        }
    }

    @Test
    public void aReadingShowsWhenItsHandPictureIsGone() throws Exception {
        File hand = ImageDetectionServiceTest.palmPhoto(new File(app.getFilesDir(), "hand.jpg"));
        // Started with no isLeft extra and outside the camera flow.
        Robolectric.buildService(ImageDetectionService.class, new Intent(app, ImageDetectionService.class)).create().startCommand(0, 1);
        until(() -> new File(app.getFilesDir(), "current_LIFE_LINE").length() > 0);
        // hand.jpg is deleted after the lines are written, and the results screen is opened
        // without an intent.
        hand.delete();

        ResultsViewActivity results = Robolectric.buildActivity(ResultsViewActivity.class).setup().get();
        assertTrue(text(tab(results, 0), R.id.results_text).length() > 0);
    }

    @Test
    public void nextAndPreviousMoveBetweenTabs() throws Exception {
        ResultsViewActivity results = results();
        ViewPager pager = (ViewPager) results.findViewById(R.id.results_viewpager);

        // Next moves 0 to 1 and 1 to 2; each click is followed by an idle so the page change runs.
        tab(results, 0).findViewById(R.id.next_line_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        tab(results, 1).findViewById(R.id.next_line_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        View life = tab(results, 2);
        // On the last tab, the next button reads "view again".
        assertEquals(app.getString(R.string.view_again), text(life, R.id.next_line_button));
        life.findViewById(R.id.prev_line_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // tab() first selects position 2; "view again" there must go back to 0.
        tab(results, 2).findViewById(R.id.next_line_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void saveThenReopenTheSavedReadingFromHome() throws Exception {
        // A first reading is taken to its Life tab.
        tab(results(), 2);
        opened.destroy(); // the finished camera screen goes, as on a device
        // a second reading, saved from the Head tab before its Life tab is made
        ResultsViewActivity results = results(darkPalmPhoto());
        // Delivered through the looper, so the URL is set before saving.
        results.sendBroadcast(new Intent("android.intent.action.RESET_SHARE_URL").putExtra("shareUrl", "https://palm.example/reading"));
        shadowOf(Looper.getMainLooper()).idle();
        // Saved from the Head tab before the Life tab's view exists.
        tab(results, 0).findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.ReadingSaved), ShadowToast.getTextOfLatestToast());
        // All three readings are read after saving, for comparison with the reopened copy.
        String[] readings = {reading(results, 0), reading(results, 1), reading(results, 2)};

        PalmistryHomeActivity home = Robolectric.setupActivity(PalmistryHomeActivity.class);
        View saved = home.findViewById(R.id.savedResults);
        assertEquals(View.VISIBLE, saved.getVisibility());
        saved.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The saved reading is opened with handFile "originalHandImg".
        assertEquals("originalHandImg", intent.getStringExtra("handFile"));
        ResultsViewActivity reopened = Robolectric.buildActivity(ResultsViewActivity.class, intent).setup().get();
        for (int i = 0; i < 3; i++)
            assertEquals(readings[i], reading(reopened, i));
        // A reopened reading hides its save button.
        assertEquals(View.GONE, tab(reopened, 1).findViewById(R.id.save_button).getVisibility());
        assertEquals("https://palm.example/reading", reopened.getShareUrl());

        // saved without its heart line: tabs Head and Life, and Previous on Life goes back to Head
        app.getSharedPreferences("data", 0).edit().putString("lines", "true.false.true").commit();
        saved.performClick();
        ResultsViewActivity partial = Robolectric.buildActivity(ResultsViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) partial.findViewById(R.id.results_slide_layout)).getChildAt(0);
        assertEquals("Life", ((TextView) tabs.getChildAt(1)).getText());
        // Previous on Life must go to position 0, skipping the missing heart tab.
        tab(partial, 1).findViewById(R.id.prev_line_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewPager) partial.findViewById(R.id.results_viewpager)).getCurrentItem());
    }

    @Test
    public void shareButtonsSendTheReadingAndItsLink() throws Exception {
        ResultsViewActivity results = results();
        View head = tab(results, 0);
        for (int button : new int[]{R.id.facebook_share, R.id.twitter_share, R.id.whatsapp_share}) {
            head.findViewById(button).performClick();
            // no network app is installed: the chooser holds the share
            Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The expected text is a title line, the tab's shown text, then the static shareUrl.
            assertEquals("Acme Palm Reading!\n" + text(head, R.id.results_text) + "\n" + CamActivityFragment.shareUrl,
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void rejectRetakesThePicture() throws Exception {
        CamActivity cam = takePicture(R.id.takePictureFemale, ImageDetectionServiceTest.palmPhoto(new File(app.getCacheDir(), "palm.jpg")));
        cam.findViewById(R.id.reject).performClick();

        // Reject must stop the analysis service.
        assertEquals(ImageDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent retake = shadowOf(cam).getNextStartedActivity();
        assertEquals(CamActivity.class.getName(), retake.getComponent().getClassName());
        // The retake must keep the female hand's isLeft true and set showRect to false.
        assertTrue(retake.getBooleanExtra("isLeft", false));
        assertFalse(retake.getBooleanExtra("showRect", true));
        assertTrue(cam.isFinishing());
    }

    @Test
    public void deniedCameraPermissionShowsCameraPermissionDenied() throws Exception {
        PalmistryHomeActivity home = pressHand(R.id.takePictureMale);
        // The camera permission is requested with request code 2, with no permission granted
        // beforehand.
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(home).getNextStartedActivity(); // the permission request
        // After a denial, only the toast is shown and no further activity is started.
        home.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.cameraPermissionDenied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void flatPictureShowsTheInvalidImageDialog() throws Exception {
        CamActivity cam = takePicture(R.id.takePictureMale, ImageDetectionServiceTest.flatPhoto(new File(app.getCacheDir(), "flat.jpg")));
        accept(cam);
        // The single-colour photo must end in the invalid image dialog.
        until(() -> ShadowDialog.getLatestDialog() != null);

        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.invalidButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's button must finish the camera screen.
        ok.performClick();
        assertTrue(cam.isFinishing());
    }
}
