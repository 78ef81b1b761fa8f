/*
 * Robolectric tests that drive the daily horoscope, compatibility and sharing screens end to end
 * against a backend server supplied by a JUnit rule. Each test first writes astro details to the
 * "data" shared preferences and then builds an activity. Expected readings are fetched from the
 * backend's /horoscope/daily endpoint. Expected lucky values come from a DailyContentEntity built
 * with the same birth date, day and reading, so the screen is checked against the model rather
 * than against fixed strings. The controller field holds the daily screen opened most recently, so
 * a later intent can be delivered to it in place.
 */
package com.evnoro.news.horoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.evnoro.news.AstroDetailsActivity;
import com.evnoro.news.BackendRule;
import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DailyHoroscopeTest {

    /**
     * Gives each test a backend server. reading() posts to its URL, and stopping it shows what the
     * screen does offline.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Zodiac is always Leo here; only YourZodiac and PartnerZodiac vary per test. commit() writes
     * synchronously, so the values are on disk before any activity is built.
     */
    private void saveAstroDetails(String yourZodiac, String partnerZodiac) {
        app.getSharedPreferences("data", 0).edit().putString("Zodiac", "Leo").putString("astroUserName", "Asha Rao")
                .putString("DateOfBirth", "August 05,1990").putString("YourZodiac", yourZodiac)
                .putString("PartnerZodiac", partnerZodiac).commit();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Kept so tomorrowThenTodayShowTheirReadingOnTheScreenInFront can hand a new intent to the
     * screen already open.
     */
    private ActivityController<DailyContentActivity> controller;

    /**
     * setup() runs create, start and resume. A non-empty first lucky number is taken as the sign
     * that the reading has loaded, so assertions never see a half-filled screen.
     */
    private DailyContentActivity openDaily(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(DailyContentActivity.class, intent).setup();
        BackendRule.waitFor(() -> text(controller.get(), R.id.luckyNo1).length() > 0);
        return controller.get();
    }

    /**
     * Default profile: Leo with no partner sign.
     */
    private DailyContentActivity openDaily() throws Exception {
        saveAstroDetails("Leo", null);
        return openDaily(new Intent(app, DailyContentActivity.class));
    }

    /** Leo's reading from the backend itself, days ahead of today, with the first name put in. */
    private String reading(int daysAhead) throws Exception {
        // Calendar.add rolls over month and year ends, so daysAhead 1 on the last day of a month
        // gives the first of the next.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        // setDoOutput(true) turns the request into a POST carrying the JSON body written on the
        // next line.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.server.getUrl() + "/horoscope/daily").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONObject().put("sign", "Leo").put("date", date).toString().getBytes("UTF-8"));
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // response as one token.
        String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The backend text carries a "<Zodiac>" placeholder, which is swapped for the profile's
        // first name as the screen shows it.
        return new JSONObject(answer).getString("horoscope").replace("<Zodiac>", "Asha");
    }

    @Test
    public void astroFormChecksTheNameThenOpensTheDailyScreenForTheSign() throws Exception {
        // Only the birth date is filled here, so the first click must raise the enter-a-name toast
        // and start nothing.
        AstroDetailsActivity form = Robolectric.setupActivity(AstroDetailsActivity.class);
        ((EditText) form.findViewById(R.id.dateOfBirth)).setText("08/05/1990");
        form.findViewById(R.id.continue_button_astro).performClick();
        assertEquals(form.getString(R.string.enterAName), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        ((EditText) form.findViewById(R.id.name)).setText("Asha Rao");
        // With the name filled, the click must schedule an alarm and start DailyContentActivity.
        form.findViewById(R.id.continue_button_astro).performClick();
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(DailyContentActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is opened, and the sign must appear upper-cased.
        assertEquals("LEO", text(openDaily(next), R.id.astroZodiacName));
    }

    @Test
    public void dailyScreenShowsTheReadingWithTheNameAndTheDaysValuesAndKeepsTheReading() throws Exception {
        DailyContentActivity daily = openDaily();
        String reading = reading(0);
        assertEquals(reading, text(daily, R.id.horoscopeTextDailyView));

        // Built with the same birth date, today's date, name and reading, so its derived lucky
        // values, rates, colour, sign and stone must match the screen.
        DailyContentEntity entity = new DailyContentEntity("August 05,1990", new Date(), "Asha Rao", reading);
        assertEquals(entity.luckyNumber1 + " " + entity.luckyNumber5, text(daily, R.id.luckyNo1) + " " + text(daily, R.id.luckyNo5));
        assertEquals(entity.getLoveRate(reading) + " " + entity.getHealthRate(reading) + " " + entity.getCareerRate(reading),
                text(daily, R.id.circularTextViewLove) + " " + text(daily, R.id.circularTextViewHealth) + " " + text(daily, R.id.circularTextViewCareer));
        // The colour resource is looked up by name: the enum constant lower-cased with "L"
        // appended. getIdentifier returns 0 when no such colour exists, and getColor would then
        // throw.
        int colour = daily.getResources().getIdentifier(entity.luckyColor1.name().toLowerCase() + "L", "color", daily.getPackageName());
        assertEquals(daily.getResources().getColor(colour), ((GradientDrawable) daily.findViewById(R.id.dailyColor1).getBackground()).getColor().getDefaultColor());
        // Enum names are upper case, so the screen text is upper-cased before comparing.
        assertEquals(entity.compatibleSign1.name(), text(daily, R.id.daily_compatibility_text1).toUpperCase());
        assertEquals(entity.luckyStone1.name(), text(daily, R.id.dailyStoneText1).toUpperCase());

        // the day's reading is kept on the device
        backend.server.stop();
        // A fresh screen opened with the server stopped must still show the same reading.
        assertEquals(reading, text(openDaily(new Intent(app, DailyContentActivity.class)), R.id.horoscopeTextDailyView));
    }

    @Test
    public void tomorrowThenTodayShowTheirReadingOnTheScreenInFront() throws Exception {
        DailyContentActivity front = openDaily();
        // Day 1 then 0: the first click goes from today to tomorrow, and the second click on the
        // same button comes back to today.
        for (int day : new int[]{1, 0}) {
            front.findViewById(R.id.dailyTomorrowButton).performClick();
            Intent next = shadowOf(front).getNextStartedActivity();
            // Robolectric ignores launch modes: on a device a singleTop screen on top gets the intent itself
            boolean onTop = app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            // A singleTop target gets the intent through controller.newIntent, as onNewIntent on a
            // device. Otherwise openDaily builds a new screen and replaces controller.
            DailyContentActivity shown = onTop ? controller.newIntent(next).get() : openDaily(next);
            String reading = reading(day);
            // Loading is asynchronous, so the test waits until the text equals the backend's
            // reading for that day.
            BackendRule.waitFor(() -> reading.equals(text(shown, R.id.horoscopeTextDailyView)));
            // Day 1 must carry the tomorrow title; day 0 must carry the today label.
            assertEquals(shown.getString(day == 1 ? R.string.tomorrow_title : R.string.daily_today_button), text(shown, R.id.dailyTodayTitle));
            // The next click is made on the screen now in front.
            front = shown;
        }
    }

    @Test
    public void theThreeRatesAreNotLockedTogether() {
        // Each entry is a pair of health and career rates taken relative to love, so rates that
        // move in lockstep would add the same pair every day.
        Set<String> gaps = new HashSet<>();
        for (int day = 0; day < 10; day++) {
            // day * 86400000 ms is midnight UTC of the day'th day after the epoch, giving ten
            // consecutive days.
            DailyContentEntity entity = new DailyContentEntity("August 05,1990", new Date(day * 86400000L), "Asha Rao", "text");
            int love = entity.getLoveRate("text");
            // floorMod keeps a difference non-negative, e.g. love 40 and health 35 give
            // floorMod(-5, 61) = 56.
            gaps.add(Math.floorMod(entity.getHealthRate("text") - love, 61) + " " + Math.floorMod(entity.getCareerRate("text") - love, 61));
        }
        // More than five distinct pairs over ten days shows that the three rates vary
        // independently.
        assertTrue(gaps.size() > 5);
    }

    @Test
    public void pickingBothSignsShowsThePairsDescriptionAndScore() {
        saveAstroDetails("Leo", null);
        // Each clickable opens a sign dialog. Virgo is picked for you and Aries for the partner.
        CompatibilityMatchActivity match = Robolectric.setupActivity(CompatibilityMatchActivity.class);
        match.findViewById(R.id.yourcompatibilityclickable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Virgo).performClick();
        match.findViewById(R.id.partnercompatibilityclickable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Aries).performClick();

        // only Aries_Virgo is defined: the reversed order is looked up
        assertEquals(match.getString(R.string.Aries_Virgo_desc), text(match, R.id.activity_main_jtv_text));
        // The score is shown with "%" appended.
        assertEquals(match.getString(R.string.Aries_Virgo_score) + "%", text(match, R.id.compatscore));
        // Your sign's button takes that sign's colour.
        assertEquals(match.getResources().getColor(R.color.virgo), ((TextView) match.findViewById(R.id.yourzodiacbutton)).getCurrentTextColor());
    }

    @Test
    public void shareCompatibilitySendsTheMatchText() {
        // The partner sign is stored up front, so sharing has both signs without any picking.
        saveAstroDetails("Leo", "Aries");
        CompatibilityMatchActivity match = Robolectric.setupActivity(CompatibilityMatchActivity.class);
        // clickMenuItem returns true when the menu item is handled. Idling the main looper lets
        // posted work run before the intent is read.
        assertTrue(shadowOf(match).clickMenuItem(R.id.compat_share));
        shadowOf(Looper.getMainLooper()).idle();

        // The started activity is a chooser wrapping the send intent in EXTRA_INTENT. Its text is
        // the title, both signs, the score, the description, a blank line and the store link. The
        // Aries_Leo keys are used for Leo with Aries.
        Intent share = shadowOf(match).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(match.getString(R.string.compat_title) + "\nLeo\nAries\n" + match.getString(R.string.Aries_Leo_score) + "%\n"
                        + match.getString(R.string.Aries_Leo_desc) + "\n\nhttps://play.google.com/store/apps/details?id=com.example.starapp",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // the view made again, as back from the back stack, still shares once
        Fragment fragment = match.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and re-attaching the fragment destroys and recreates its view.
        match.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        match.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertTrue(shadowOf(match).clickMenuItem(R.id.compat_share));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one activity is started, so the recreated view does not add a second share.
        assertNotNull(shadowOf(match).getNextStartedActivity());
        assertNull(shadowOf(match).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareScreenshotWritesThePngAndStartsTheChooser() throws Exception {
        // Both storage permissions are granted, so the click goes straight to writing the file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DailyContentActivity daily = openDaily();
        daily.findViewById(R.id.dailyShareButton).performClick();

        Intent chooser = shadowOf(daily).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The image is shared through the provider's content URI rather than a file path.
        assertEquals(Uri.parse("content://com.evnoro.news.provider/screenshots/dailyShare.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap png = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "Screenshots/dailyShare.png").getPath());
        // The PNG height equals the dailyContent view's height, and its top-left pixel equals that
        // view's light background colour, so the file holds a capture of that view.
        assertEquals(daily.findViewById(R.id.dailyContent).getHeight(), png.getHeight());
        assertEquals(daily.getResources().getColor(R.color.dailyContentLight), png.getPixel(0, 0));
    }

    @Test
    public void shareScreenshotWithoutStoragePermissionAsksThenToastsWhenDenied() throws Exception {
        DailyContentActivity daily = openDaily();
        daily.findViewById(R.id.dailyShareButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(daily).getLastRequestedPermission();
        // Two denied results are given, one for each of the two storage permissions.
        daily.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The toast is posted, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(daily.getString(R.string.shareScreenPermission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutButtonPinsTheDailyShortcut() throws Exception {
        DailyContentActivity daily = openDaily();
        daily.findViewById(R.id.dailyShortcutButton).performClick();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The first pinned shortcut must be "DailyShortcut", targeting HomeActivity with the
        // dailyContent extra set to true.
        assertEquals("DailyShortcut", pinned.get(0).getId());
        Intent target = pinned.get(0).getIntent();
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("dailyContent", false));
    }
}
