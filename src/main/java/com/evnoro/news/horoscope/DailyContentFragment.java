/*
 * Shows one day's horoscope for the stored zodiac sign, either today's or tomorrow's as the
 * hosting DailyContentActivity reports, and offers sharing and shortcut actions around it.
 * onCreateView applies the saved theme and returns at once, while a worker thread reads the sign,
 * name and birth date from the "data" preferences and blocks on HoroscopeFetcher's task. It then
 * posts bindDailyContent and setupButtons to the UI thread. Binding fills the header, three rating
 * circles and the lucky details from a DailyContentEntity, finding drawables, colours and strings
 * by lower-cased names. When today's text loads, fetches for the next four days are started in the
 * background.
 */
package com.evnoro.news.horoscope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.horoscope.utils.BitmapUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.HoroscopeFetcher;
import com.evnoro.news.util.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyContentFragment extends Fragment {

    /**
     * Inflated layout, kept so the runnables posted from the worker thread and shareScreenshot can
     * reach its views after onCreateView has returned.
     */
    private View rootView;
    /**
     * Captured once in onCreateView; the worker thread and the click handlers use this reference
     * rather than calling getActivity() again.
     */
    private Activity activity;

    /**
     * Written by the worker thread and false until then; read by the success callback,
     * bindDailyContent and the tomorrow button.
     */
    private boolean showTomorrow;

    /**
     * Passed to requestPermissions for the share flow and matched in onRequestPermissionsResult to
     * pick out that reply.
     */
    private int permissionRequestCode = 111;
    /**
     * These three are filled by the worker thread from preferences, with "" when a key is absent;
     * the sign later names resources and shortcut extras, so the handlers depend on that thread
     * having run.
     */
    private String zodiacSign;
    private String userName;
    private String dateOfBirth;

    /**
     * Returns the inflated view straight away; its content and button listeners arrive later, once
     * the worker thread posts them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_daily_content, container, false);
        activity = getActivity();

        View dailyContentFragmentLayout = rootView.findViewById(R.id.dailyContentFragmentLayout);
        // Any stored theme other than "light" takes the dark branch below.
        SharedPreferences pref = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String theme = pref.getString("CurrentTheme", "light");

        TextView title = rootView.findViewById(R.id.dailyDateTitle);

        if (theme.equals("light")) {
            dailyContentFragmentLayout.setBackground(new ColorDrawable(getResources().getColor(R.color.dailyContentLight)));
            // Only the light theme sets the title colour; the dark theme keeps the layout's own
            // text colour.
            title.setTextColor(getResources().getColor(R.color.material_grey_800));
        } else {
            dailyContentFragmentLayout.setBackground(new ColorDrawable(getResources().getColor(R.color.material_blue_grey_900)));
        }
        // The captured view gets the screen's background too, so the shared image is not transparent.
        rootView.findViewById(R.id.dailyContent).setBackground(dailyContentFragmentLayout.getBackground().getConstantState().newDrawable());

        // Reading preferences and waiting for the fetch happen here, so the UI thread is never
        // blocked by waitForCompletion.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops early when the fragment has no activity or it is closing, before the cast
                // and the preference reads.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The host must be a DailyContentActivity; its isTomorrow answer picks the day for
                // the entry date, the fetch and the labels.
                showTomorrow = ((DailyContentActivity) activity).isTomorrow();

                SharedPreferences dataPref = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
                zodiacSign = dataPref.getString("Zodiac", "");
                userName = dataPref.getString("astroUserName", "");
                dateOfBirth = dataPref.getString("DateOfBirth", "");

                // For tomorrow this adds 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in
                // an int, to the current time; the result dates the entity and the title.
                Date entryDate = new Date();
                if (showTomorrow) {
                    entryDate = new Date(entryDate.getTime() + 24 * 60 * 60 * 1000);
                }
                // A one-element array lets the anonymous Continuation write its result into a
                // variable the thread reads after waiting.
                final String[] horoscopeText = {null};
                try {
                    // A separate Calendar is moved by a calendar day, so on a month's last day add
                    // rolls it to day 1 of the next month; MONTH is zero-based, January being 0.
                    Calendar calendar = Calendar.getInstance();
                    if (showTomorrow) {
                        calendar.add(Calendar.DATE, 1);
                    }

                    // continueWith runs the callback once the fetch ends, and waitForCompletion
                    // blocks this thread until it has; on error the callback stores nothing and
                    // the text stays null.
                    HoroscopeFetcher.fetchHoroscope(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), getContext(), dataPref).continueWith(new Continuation<String, Object>() {
                        @Override
                        public Object then(Task<String> task) throws Exception {
                            if (task.getError() == null) {
                                horoscopeText[0] = task.getResult();
                                // The success work for today's view goes to the UI thread: the
                                // load is recorded and the next days' fetches are scheduled;
                                // tomorrow's view skips both.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!showTomorrow) {
                                            HoroscopeFetcher.onTodayHoroscopeLoaded(dataPref, getContext());
                                            scheduleFetches(dataPref);
                                        }
                                    }
                                });

                            }
                            // The continuation's result is never read; only its completion
                            // matters.
                            return null;
                        }
                    }).waitForCompletion();

                    // The fetch has ended here, so the placeholder is replaced in the fetched text
                    // and the binding below gets it (shown and rated) rather than null.
                    if (horoscopeText[0] != null && userName != null) {
                        // Each "<Zodiac>" becomes the first space-separated word of the name, so a
                        // two-word name gives only its first word; an empty name replaces the
                        // placeholder with "".
                        horoscopeText[0] = horoscopeText[0].replace("<Zodiac>", userName != null && userName.length() > 0 ? userName.split(" ")[0] : userName);
                    }

                } catch (Exception e) {
                    // After a failed fetch the thread still goes on to bind with a null text; only
                    // when reporting itself throws does it report again and return, so nothing is
                    // bound.
                    try {
                        e.printStackTrace();
                        ErrorReporter.report(e, getActivity());
                    } catch (Exception reportError) {
                        reportError.printStackTrace();
                        ErrorReporter.report(reportError, getContext());
                        return;
                    }
                }

                try {
                    // The entity is built even when the fetch failed and horoscopeText[0] is
                    // null. A null text just hides the text view in showHoroscopeText.
                    final DailyContentEntity entity = new DailyContentEntity(dateOfBirth, entryDate, userName, horoscopeText[0]);
                    // The binding is posted only while the activity is alive, since it touches
                    // views and resources.
                    if (activity != null && !activity.isFinishing()) {
                        try {
                            // entryDate is reassigned above, so it is copied to a final local for
                            // the runnable to capture.
                            final Date date = entryDate;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindDailyContent(entity, horoscopeText[0], date, rootView);
                                }
                            });
                        } catch (Exception e) {
                            ErrorReporter.report(e, getActivity());
                        }
                    }

                    // Posted after the binding, so on the UI thread's queue the buttons are set up
                    // once the content has been bound; unlike the binding, this post has no
                    // isFinishing check.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupButtons(rootView);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, getContext());
                }
            }
        });
        t.start();

        return rootView;
    }

    /**
     * Pre-fetches the days after today on a new thread: a 3 s wait, then one fetch each for day +1
     * to +4 with 2 s between them. The returned tasks are never waited on, so the pauses only
     * space out when each fetch starts.
     */
    private void scheduleFetches(final SharedPreferences dataPref) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // An interrupt is swallowed, so the next fetch just starts sooner.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {

                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    // Failures of these tasks are not observed here; only exceptions thrown while
                    // starting a fetch reach the catch below.
                    HoroscopeFetcher.fetchHoroscope(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), getContext(), dataPref);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {

                    }
                    // add works on the same Calendar each time, so the offsets add up: +1, +2, +3,
                    // then +4 days from now.
                    calendar.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), getContext(), dataPref);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {

                    }
                    calendar.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), getContext(), dataPref);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {

                    }
                    calendar.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), getContext(), dataPref);
                } catch (Exception e) {
                    // Any exception here ends the remaining fetches in this run.
                    ErrorReporter.report(e, getContext());
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Wires the four action buttons; it runs on the UI thread after the worker thread has read the
     * sign the handlers use.
     */
    private void setupButtons(View rootView) {
        View tomorrowBtn = rootView.findViewById(R.id.dailyTomorrowButton);
        tomorrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DailyContentActivity.class);
                // "tomorrow" is only set when leaving today's view. From tomorrow's view the
                // button opens today's view, and CLEAR_TOP replaces the existing activity on the
                // back stack with a new one for the intent instead of stacking it.
                if (!showTomorrow) {
                    intent.putExtra("tomorrow", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The event is sent with the application cast to com.evnoro.news.Application,
                // which the hosting app must use.
                new AnalyticsTracker().trackEvent((com.evnoro.news.Application) activity.getApplication(), "ClickEvent", "ViewTomorrowsHoroscope");
                startActivity(intent);
            }
        });

        View compatBtn = rootView.findViewById(R.id.dailyCompatButton);
        compatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CompatibilityMatchActivity.class);
                startActivity(intent);
            }
        });

        View shareBtn = rootView.findViewById(R.id.dailyShareButton);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing goes ahead only when both storage permissions are held; otherwise both
                // are requested together.
                boolean writePermission = PermissionHelper.hasPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean readPermission = PermissionHelper.hasPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (writePermission && readPermission) {
                    // Click handlers already run on the UI thread, so runOnUiThread runs
                    // shareScreenshot straight away.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareScreenshot();
                        }
                    });
                } else {
                    // Asked through the fragment, so the reply comes back to this fragment's
                    // onRequestPermissionsResult with permissionRequestCode.
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            }
        });

        View shortcutBtn = rootView.findViewById(R.id.dailyShortcutButton);
        shortcutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The icon is found by name in mipmap, for example a sign "Leo" gives
                    // "ic_leo_icon_round"; getIdentifier returns 0 when no such resource exists.
                    int iconId = getResources().getIdentifier("ic_" + zodiacSign.toLowerCase() + "_icon_round", "mipmap", getActivity().getPackageName());

                    new AnalyticsTracker().trackEvent((com.evnoro.news.Application) activity.getApplication(), "ClickEvent", "setShortcutOnHomePage");

                    //Intent launched by the home screen shortcut
                    Intent shortcutIntent = new Intent(getActivity(), com.evnoro.news.HomeActivity.class);
                    // The shortcut opens HomeActivity with the sign under "Name" and the
                    // "dailyContent" flag set to true.
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    shortcutIntent.putExtra("Name", zodiacSign);
                    shortcutIntent.putExtra("dailyContent", true);

                    // From API 26 the pin request goes through ShortcutManager with the fixed id
                    // "DailyShortcut"; older versions broadcast the launcher's uninstall and
                    // install actions instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(getContext(), "DailyShortcut")
                                    .setShortLabel(getResources().getString(R.string.app_name))
                                    .setLongLabel(getResources().getString(R.string.astrology))
                                    .setIcon(android.graphics.drawable.Icon.createWithResource(getContext(), iconId))
                                    .setIntent(shortcutIntent)
                                    .build();
                            // With a null callback the app gets no notice of whether the user
                            // pinned the shortcut.
                            shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                        } else {
                            Toast.makeText(getContext(), "Shortcut functionality is not supported on device.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        //Remove any existing shortcut, then add it again on the home screen
                        Intent removeIntent = new Intent();
                        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, zodiacSign);
                        removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                        getActivity().sendBroadcast(removeIntent);


                        Intent addIntent = new Intent();
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity(), iconId));
                        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        getActivity().sendBroadcast(addIntent);

                        // The confirmation follows the broadcasts at once, without any reply from
                        // the launcher.
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shortcut_added), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e, getContext());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Captures the content view as a bitmap, writes it to Screenshots/dailyShare.png under
     * external storage, overwriting the last one, and offers it to other apps through a
     * FileProvider URI.
     */
    private void shareScreenshot() {
        View screenView = rootView.findViewById(R.id.dailyContent);
        // Captured at the view's current size, so the view must already be laid out.
        Bitmap screenShot = BitmapUtils.captureView(screenView, screenView.getWidth(), screenView.getHeight());

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File fileDir = new File(dirPath);

        //Check if visible folder for screenshot exists, if not create one
        if (!fileDir.exists()) {
            // The result of mkdirs is not checked; if the folder still does not exist, opening the
            // stream throws and the catch below ends the share.
            fileDir.mkdirs();
        }

        //Save screenshot to filename "dailyShare.png"
        String filePath = dirPath + "/dailyShare.png";
        File file = new File(filePath);
        OutputStream fOutputStream = null;
        try {
            fOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenShot.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
            fOutputStream.flush();
            fOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write shares nothing; an opened stream is still closed.
            try {
                if (fOutputStream != null) fOutputStream.close();
            } catch (Exception closeError) {
            }
            return;
        }

        Intent intent = new Intent();
        // The authority is the package name plus ".provider"; getUriForFile throws when the file
        // lies outside the paths that provider is set up for.
        Uri screenshotUri = FileProvider.getUriForFile(this.getContext(),
                this.getContext().getApplicationContext().getPackageName() + ".provider", file);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_whatsapp));
        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        // Lets the app chosen in the chooser read the content URI without holding storage
        // permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The share event is tracked only when the chooser started; with no handler the toast
            // is shown instead.
            startActivity(Intent.createChooser(intent,"Share Image"));
            new AnalyticsTracker().trackEvent((com.evnoro.news.Application) activity.getApplication(), "ClickEvent", "Daily Content Share");
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread; a lookup failure outside the inner drawable catch ends the rest of
     * the binding through the outer catch.
     */
    private void bindDailyContent(DailyContentEntity entity, String horoscopeText, Date entryDate, View rootView) {
        try {
            // The sign's drawable is named by the lower-cased sign; when it is missing the id is
            // 0, getDrawable throws NotFoundException, and the failure is reported with the sign
            // in its message.
            int zodiacDrawableId = getResources().getIdentifier(zodiacSign.toLowerCase(), "drawable", getActivity().getPackageName());

            ImageView zodiacDrawable = rootView.findViewById(R.id.dailyZodiacImage);
            try {
                zodiacDrawable.setImageDrawable(getResources().getDrawable(zodiacDrawableId));
            } catch (Resources.NotFoundException rnfe) {
                ErrorReporter.report(new Exception("DrawableExceptionDaily_" + zodiacSign.toLowerCase()), activity);
                rnfe.printStackTrace();
            }

            TextView zodiacSignName = rootView.findViewById(R.id.astroZodiacName);
            zodiacSignName.setText(zodiacSign.toUpperCase());
            int zodiacColorId = getResources().getIdentifier(zodiacSign.toLowerCase(), "color", getActivity().getPackageName());
            // A missing colour gives id 0, so getColor throws and the outer catch skips everything
            // after this point.
            zodiacSignName.setTextColor(getResources().getColor(zodiacColorId));

            CircularTextView loveRateView = rootView.findViewById(R.id.circularTextViewLove);
            CircularTextView healthRateView = rootView.findViewById(R.id.circularTextViewHealth);
            CircularTextView careerRateView = rootView.findViewById(R.id.circularTextViewCareer);

            // Each rate comes from the entity for the fetched text and drives its circle as a
            // fraction of 100, so a rate of 75 gives a ratio of 0.75 and the label "75".
            int rateHealth = entity.getHealthRate(horoscopeText);
            int rateCareer = entity.getCareerRate(horoscopeText);
            int rateLove = entity.getLoveRate(horoscopeText);

            loveRateView.setRatio(((float) rateLove) / 100);
            healthRateView.setRatio(((float) rateHealth) / 100);
            careerRateView.setRatio(((float) rateCareer) / 100);
            loveRateView.setText("" + rateLove);
            careerRateView.setText("" + rateCareer);
            healthRateView.setText("" + rateHealth);

            setupEntryDetails(rootView, entity);

            // SimpleDateFormat uses the default locale: a short month name and a zero-padded day,
            // so day 5 shows as 05.
            String date = new SimpleDateFormat("MMM dd").format(entryDate);
            ((TextView) rootView.findViewById(R.id.dailyDateTitle)).setText(date);

            // Tomorrow's view relabels the title and turns the switch button into the way back to
            // today.
            if (showTomorrow) {
                ((TextView) rootView.findViewById(R.id.dailyTodayTitle)).setText(getResources().getString(R.string.tomorrow_title));
                ((TextView) rootView.findViewById(R.id.dailyTomorrowButton)).setText(getText(R.string.daily_today_button));
            }
            // The text is shown with the rest of the binding, once its placeholder is replaced.
            showHoroscopeText(horoscopeText, rootView);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getContext());
        }
    }

    /**
     * A null or empty text hides the view entirely rather than showing a blank area; otherwise the
     * text is set and made visible.
     */
    private void showHoroscopeText(String text, View rootView) {
        TextView horoscopeTextHolder = rootView.findViewById(R.id.horoscopeTextDailyView);
        if (text == null || text.length() <= 0) {
            horoscopeTextHolder.setVisibility(View.GONE);
        } else {
            horoscopeTextHolder.setText(text);
            horoscopeTextHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the lucky numbers, colours, compatible signs and stones; a single catch around it all
     * means one failing lookup skips every field after it.
     */
    private void setupEntryDetails(View rootView, DailyContentEntity entity) {
        try {
            ((TextView) rootView.findViewById(R.id.luckyNo1)).setText("" + entity.luckyNumber1);
            ((TextView) rootView.findViewById(R.id.luckyNo2)).setText("" + entity.luckyNumber2);
            ((TextView) rootView.findViewById(R.id.luckyNo3)).setText("" + entity.luckyNumber3);
            ((TextView) rootView.findViewById(R.id.luckyNo4)).setText("" + entity.luckyNumber4);
            ((TextView) rootView.findViewById(R.id.luckyNo5)).setText("" + entity.luckyNumber5);

            View lucky1 = rootView.findViewById(R.id.dailyColor1);
            View lucky2 = rootView.findViewById(R.id.dailyColor2);

            // The colour resource name is the value's lower-cased string plus "L", so a value
            // printing as RED looks up "redL".
            int lucky1ColorId = getResources().getIdentifier(entity.luckyColor1.toString().toLowerCase().concat("L"), "color", getActivity().getPackageName());
            ((GradientDrawable) lucky1.getBackground()).setColor(getResources().getColor(lucky1ColorId));
            // When both colours are the same the second swatch is hidden instead of repeating it.
            if (entity.luckyColor1 != entity.luckyColor2) {
                int lucky2ColorId = getResources().getIdentifier(entity.luckyColor2.toString().toLowerCase().concat("L"), "color", getActivity().getPackageName());
                ((GradientDrawable) lucky2.getBackground()).setColor(getResources().getColor(lucky2ColorId));
            } else {
                lucky2.setVisibility(View.GONE);
            }
            // Both compatible-sign images are found by the signs' lower-cased names; a missing one
            // is reported under its own message and the rest goes on.
            int zodiacImg1 = getResources().getIdentifier(entity.compatibleSign1.toString().toLowerCase(), "drawable", getActivity().getPackageName());
            int zodiacImg2 = getResources().getIdentifier(entity.compatibleSign2.toString().toLowerCase(), "drawable", getActivity().getPackageName());
            ImageView img1 = rootView.findViewById(R.id.zodiacImageView1);
            try {
                img1.setImageDrawable(getResources().getDrawable(zodiacImg1));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.report(new Exception("DrawableExceptionDaily1", e), activity);
                e.printStackTrace();
            }
            ImageView img2 = rootView.findViewById(R.id.zodiacImageView2);
            try {
                img2.setImageDrawable(getResources().getDrawable(zodiacImg2));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.report(new Exception("DrawableExceptionDaily2", e), activity);
                e.printStackTrace();
            }
            TextView compatText1 = rootView.findViewById(R.id.daily_compatibility_text1);
            TextView compatText2 = rootView.findViewById(R.id.daily_compatibility_text2);
            int compatText1Id = getResources().getIdentifier(entity.compatibleSign1.toString().toLowerCase(), "string", getActivity().getPackageName());
            // An id of 0 means no matching string, so the label is left empty instead of calling
            // getString.
            compatText1.setText((compatText1Id == 0) ? "" : getResources().getString(compatText1Id));
            // Matching signs hide the whole second layout, image and text together.
            if (entity.compatibleSign1 != entity.compatibleSign2) {
                int compatText2Id = getResources().getIdentifier(entity.compatibleSign2.toString().toLowerCase(), "string", getActivity().getPackageName());
                compatText2.setText((compatText2Id == 0) ? "" : getResources().getString(compatText2Id));
            } else {
                rootView.findViewById(R.id.zodiacLayout2).setVisibility(View.GONE);
            }

            View stone1 = rootView.findViewById(R.id.daily_stone1);
            View stone2 = rootView.findViewById(R.id.daily_stone2);
            TextView stone1Text = rootView.findViewById(R.id.dailyStoneText1);
            TextView stone2Text = rootView.findViewById(R.id.dailyStoneText2);
            // Stones follow the same pattern: drawable and caption share the lower-cased name, and
            // a duplicate hides the second layout.
            int stone1Id = getResources().getIdentifier(entity.luckyStone1.toString().toLowerCase(), "drawable", getActivity().getPackageName());
            try {
                stone1.setBackgroundDrawable(getResources().getDrawable(stone1Id));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.report(new Exception("DrawableExceptionDaily3", e), activity);
                e.printStackTrace();
            }
            int gemString1Id = getResources().getIdentifier(entity.luckyStone1.toString().toLowerCase(), "string", getActivity().getPackageName());
            stone1Text.setText((gemString1Id == 0) ? "" : getResources().getString(gemString1Id));
            if (entity.luckyStone1 != entity.luckyStone2) {
                int stone2Id = getResources().getIdentifier(entity.luckyStone2.toString().toLowerCase(), "drawable", getActivity().getPackageName());
                try {
                    stone2.setBackgroundDrawable(getResources().getDrawable(stone2Id));
                } catch (Resources.NotFoundException e) {
                    ErrorReporter.report(new Exception("DrawableExceptionDaily4", e), activity);
                    e.printStackTrace();
                }
                int gemString2Id = getResources().getIdentifier(entity.luckyStone2.toString().toLowerCase(), "string", getActivity().getPackageName());
                stone2Text.setText((gemString2Id == 0) ? "" : getResources().getString(gemString2Id));
            } else {
                rootView.findViewById(R.id.dailyStone2Layout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, getContext());
        }
    }

    /**
     * Only grantResults[0], the WRITE_EXTERNAL_STORAGE reply since it was requested first, decides
     * whether the share goes ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareScreenshot();
                }
            });
        } else {
            // A refusal for this request shows a toast explaining that sharing needs the
            // permission; replies with other codes go to the superclass.
            if (requestCode == permissionRequestCode) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shareScreenPermission), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
