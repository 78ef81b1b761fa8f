/*
 * Shows the reading for one palm line (head, heart or life) on its own page. The page reads its
 * arguments, inflates the result layout and wires buttons for expanding the text, sharing, saving
 * and moving between line pages. A worker thread loads the line's points, measures span, slope,
 * strength and the luminance of a hand region, and gets text from ReadingGenerator. It stores that
 * text in the activity preferences under the line type and posts it to the UI: the first line is
 * shown, and the full text sits behind the toggle. The hand image is loaded from a stored
 * rendering or rendered and stored, while fullText, expanded and cachedResult are shared between
 * the UI thread and the worker.
 */
package com.evnoro.news.horoscope;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoro.news.Application;
import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.ReadingGenerator;
import com.evnoro.news.util.ShareHelper;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.utils.BitmapUtils;
import com.evnoro.news.horoscope.utils.LineUtils;
import com.evnoro.news.horoscope.utils.LineUtils.LineType;
import com.evnoro.news.horoscope.utils.LocalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LineResultFragment extends Fragment {

    private FragmentActivity activity;
    /**
     * Full generated reading, set by showResultText; its first line (up to the first line break)
     * is the collapsed text shown by both toggles.
     */
    private String fullText;
    private String lineType;
    /**
     * Whether the result text currently shows fullText with up to 100 lines; flipped by both
     * more-text listeners.
     */
    private boolean expanded;
    /**
     * True when showing a previously saved reading: the save button is hidden, LocalStorage and
     * the renderer read the saved data, and stored reading text is reused.
     */
    private boolean savedResultMode;
    /**
     * Name of the hand photo in the base directory, used for luminance sampling and rendering.
     */
    private String handFile;
    /**
     * Fallback share URL from the arguments, returned by getShareUrl when the activity cannot
     * supply one.
     */
    private String shareUrl;
    /**
     * Reading text from the computation or from preferences; when non-empty at view creation, the
     * computation is skipped and the stored hand rendering is looked up.
     */
    private String cachedResult;
    /**
     * Share buttons are kept as fields so showResultText can rebind them once the reading text is
     * known.
     */
    private ImageButton twitterButton;
    private ImageButton whatsappButton;
    private ImageButton facebookButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "lineType" argument is required; it is compared below with the three LineType names,
        // and any other value leaves lineEnum null.
        lineType = getArguments().getString("lineType");
        activity = getActivity();
        // Missing optional arguments fall back to live mode and "hand.jpg".
        if (getArguments().containsKey("isSavedResult")) {
            savedResultMode = getArguments().getBoolean("isSavedResult");
        } else {
            savedResultMode = false;
        }
        if (getArguments().containsKey("handFile")) {
            handFile = getArguments().getString("handFile");
        } else {
            handFile = "hand.jpg";
        }
        shareUrl = getArguments().getString("shareUrl");

        final View view = inflater.inflate(R.layout.results_view, container, false);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.resultsView);
        // The scroll reset is posted so it runs after layout, when the ScrollView knows its
        // content height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Regular.ttf");
        final TextView moreText = (TextView) view.findViewById(R.id.more_text);
        final TextView resultText;
        final Runnable computeTask;
        final LineType lineEnum;
        resultText = (TextView) view.findViewById(R.id.results_text);

        moreText.setTypeface(typeface);

        // This listener serves until the compute task replaces it with one that runs the same
        // toggle without tracking.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding shows fullText and animates maxLines to 100; collapsing animates back
                // to 8 and shows only the first line. Animation failures are ignored, and on
                // expand a tracking failure is ignored too.
                if (!expanded) {
                    try {
                        AnalyticsTracker tracker = new AnalyticsTracker();
                        tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "ViewMoreText", lineType);
                    } catch (Exception e) { }
                    expanded = true;
                    resultText.setText(fullText);
                    try {
                        ObjectAnimator.ofInt(resultText, "maxLines", 100).setDuration(250).start();
                    } catch (Exception e) {
                    }
                    moreText.setText(R.string.view_less);
                } else {
                    expanded = false;
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "ViewLessText", lineType);
                    // The split accepts both "\n" and "\r\n", so "A\r\nB" collapses to "A".
                    String shortText = fullText.split("\\r?\\n")[0];
                    try {
                        ObjectAnimator.ofInt(resultText, "maxLines", 8).setDuration(250).start();
                    } catch (Exception e) {
                    }
                    resultText.setText(shortText);
                    moreText.setText(R.string.view_more);
                }
            }
        });


        twitterButton = (ImageButton) view.findViewById(R.id.twitter_share);
        whatsappButton = (ImageButton) view.findViewById(R.id.whatsapp_share);
        facebookButton = (ImageButton) view.findViewById(R.id.facebook_share);
        // First binding carries no share text; showResultText binds the buttons again with the
        // reading's first line.
        setupShareButtons(twitterButton, whatsappButton, facebookButton, null);


        final Button saveButton = (Button) view.findViewById(R.id.save_button);
        // Saving is offered only for a fresh reading, not when a saved one is shown.
        if (savedResultMode) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // The temporary per-line readings come from the named "data" preferences
                        // and are copied into the activity's own preference file, under keys
                        // ending in "SavedResult", the suffix the compute task looks up in saved
                        // mode.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
                        String headSavedResult = sharedPreferences.getString("headLineTmp", "");
                        String heartSavedResult = sharedPreferences.getString("heartLineTmp", "");
                        String lifeSavedResult = sharedPreferences.getString("lifeLineTmp", "");

                        SharedPreferences.Editor preferencesEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                        preferencesEditor.putString("headSavedResult", headSavedResult);
                        preferencesEditor.putString("heartSavedResult", heartSavedResult);
                        preferencesEditor.putString("lifeSavedResult", lifeSavedResult);
                        preferencesEditor.commit();
                        AnalyticsTracker tracker = new AnalyticsTracker();
                        tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "SaveButtonAfterpic");
                        // Save date as day-month-year joined by dashes, with US locale so digits
                        // do not vary by device language.
                        String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
                        boolean copySuccess = false;
                        File baseDir;
                        // Same base-directory rule as loadHandBitmap: the LocalStorage directory
                        // if set, otherwise the app's internal files directory.
                        if (LocalStorage.getBaseDir() != null) {
                            baseDir = LocalStorage.getBaseDir();
                        } else {
                            baseDir = activity.getFilesDir();
                        }

                        File currentHeadLine = new File(baseDir, "current_" + LineType.HEAD_LINE.name());
                        File currentHeartLine = new File(baseDir, "current_" + LineType.HEART_LINE.name());
                        File currentLifeLine = new File(baseDir, "current_" + LineType.LIFE_LINE.name());
                        File savedHeadLine = LocalStorage.createFile("saved_", LineType.HEAD_LINE.name(), activity, false);
                        File savedHeartLine = LocalStorage.createFile("saved_", LineType.HEART_LINE.name(), activity, false);
                        File savedLifeLine = LocalStorage.createFile("saved_", LineType.LIFE_LINE.name(), activity, false);

                        // Each copy is tried only if the previous one succeeded, so copySuccess is
                        // true only when all three line files were copied.
                        if (BitmapUtils.copyFile(currentHeadLine, savedHeadLine, activity)) {
                            if (BitmapUtils.copyFile(currentHeartLine, savedHeartLine, activity)) {
                                if (BitmapUtils.copyFile(currentLifeLine, savedLifeLine, activity)) {
                                    copySuccess = true;
                                }
                            }
                        }

                        if (copySuccess) {
                            // The hand photo is copied from "hand.jpg" to "originalHandImg" in the
                            // base directory, and only after the line files succeeded.
                            copySuccess = BitmapUtils.copyFile(new File(baseDir, "hand.jpg"),
                                    new File(baseDir, "originalHandImg"), activity);
                        }
                        // Metadata is written only when every copy succeeded, so it is never
                        // recorded for a partial set of files.
                        if (copySuccess) {
                            SharedPreferences.Editor preferencesEdit = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                            preferencesEdit.putString("savedImage", dateString);
                            // The cast requires the host to be ResultsViewActivity; any other host
                            // throws, and the outer catch reports it without a toast.
                            preferencesEdit.putFloat("scaleRatio", ((ResultsViewActivity)activity).getScaleRatio());
                            preferencesEdit.putString("sharedUrl", getShareUrl());
                            // A null flag array or one shorter than three is replaced by all-true;
                            // formatLines then stores e.g. {true, false, true} as
                            // "true.false.true".
                            boolean[] flags = ImageDetectionService.getLineFlags();
                            if (flags == null || flags.length<3) {
                                flags = new boolean[] {true, true, true};
                            }
                            preferencesEdit.putString("lines", formatLines(flags));
                            preferencesEdit.putBoolean("newSaveFormat", true);
                            preferencesEdit.commit();
                        }
                        // Toast failures are reported on their own so they are not mixed with save
                        // failures.
                        try {
                            Toast.makeText(activity, copySuccess ? activity.getResources().getString(R.string.ReadingSaved) : activity.getResources().getString(R.string.SaveFailed), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.report(e, activity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e, activity);
                    }
                }
            });
        }

        TextView nextLineButton = (TextView)view.findViewById(R.id.next_line_button);
        TextView prevLineButton = (TextView)view.findViewById(R.id.prev_line_button);
        // Flags are indexed head 0, heart 1, life 2; null means every line counts as detected.
        boolean[] flags = ImageDetectionService.getLineFlags();
        if (flags == null) {
            flags = new boolean[]{true, true, true};
        }
        // The last page offers "view again": the life line is always last, and the heart line is
        // last when no life line was detected.
        if (lineType.equals("LIFE_LINE") || (lineType.equals("HEART_LINE") && !flags[2])) {
            nextLineButton.setText(activity.getResources().getString(R.string.view_again));
        }
        // The head page is first, so back navigation is disabled and dimmed.
        if (lineType.equals("HEAD_LINE")) {
            prevLineButton.setEnabled(false);
            prevLineButton.setAlpha(0.7f);
        }
        // Next is hidden when the current line is the only detected one, e.g. HEAD_LINE with flags
        // {true, false, false}.
        if ((lineType.equals("HEAD_LINE") && !flags[1] && !flags[2]) ||
                (lineType.equals("HEART_LINE") && !flags[0] && !flags[2]) ||
                (lineType.equals("LIFE_LINE") && !flags[0] && !flags[1])) {
            nextLineButton.setVisibility(View.GONE);
        }
        // Navigation goes through broadcasts carrying the current lineType; the receiver picks the
        // target page.
        nextLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.SWITCH_TAB");
                intent.putExtra("lineType", lineType);
                AnalyticsTracker tracker = new AnalyticsTracker();
                tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "NextLine", lineType);
                activity.sendBroadcast(intent);
            }
        });
        prevLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.SWITCH_BCK_TAB");
                intent.putExtra("lineType", lineType);
                AnalyticsTracker tracker = new AnalyticsTracker();
                tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "PrevLine", lineType);
                activity.sendBroadcast(intent);
            }
        });

        // Maps the argument string to the enum; an unknown string yields null.
        switch (lineType) {
            case "HEAD_LINE":
                lineEnum = LineType.HEAD_LINE;
                break;
            case "HEART_LINE":
                lineEnum = LineType.HEART_LINE;
                break;
            case "LIFE_LINE":
                lineEnum = LineType.LIFE_LINE;
                break;
            default:
                lineEnum = null;
                break;
        }

        // Measures the line, generates the reading text and shows it
        computeTask = new Runnable() {

            @Override
            public void run() {
                // The life line is measured vertically (span along Y, points sorted by Y); head
                // and heart lines horizontally.
                boolean isLifeLine = lineEnum == LineType.LIFE_LINE;
                resultText.setTypeface(typeface);
                // UI updates are posted only while the activity exists and is not finishing.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultText.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                long startTime = System.currentTimeMillis();

                // In saved mode the stored copy of the line is loaded instead of the current one.
                PointCollection line = LocalStorage.loadLine(lineEnum, activity, savedResultMode);
                Bitmap bitmap = loadHandBitmap(line);
                startTime = System.currentTimeMillis();

                int spanX = LineUtils.getSpanX(line);
                int spanY = LineUtils.getSpanY(line);
                List<Point> sortedLine = isLifeLine ? LineUtils.getSortedByY(line) : LineUtils.getSortedByX(line);
                // Slopes of the first and second halves of the sorted points: 10 points split into
                // 0–4 and 5–9, 9 points into 0–3 and 4–8.
                double startSlope = LineUtils.getSlope(sortedLine.subList(0, sortedLine.size() / 2));
                double endSlope = LineUtils.getSlope(sortedLine.subList(sortedLine.size() / 2, sortedLine.size()));
                float strength = (float) LineUtils.getAverageStrength(line);
                // Luminance is sampled around the point 50% across and 69% down the hand image, in
                // a region one fifth of the width by one fifth of the height; 0 without the image.
                float luminance = bitmap == null ? 0 : BitmapUtils.averageLuminance(bitmap, new Point((int) (bitmap.getWidth() * 0.50), (int) (bitmap.getHeight() * 0.69)),
                        bitmap.getWidth() / 5, bitmap.getHeight() / 5);
                SharedPreferences.Editor preferencesEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                String savedResult = null;
                // In saved mode the stored text for this line is reused; an empty string is
                // treated as absent and passed on as null.
                if (savedResultMode) {
                    String temp = activity.getPreferences(Context.MODE_PRIVATE).getString(ReadingGenerator.getKeyPrefix(lineEnum).concat("SavedResult"), null);
                    if (temp != null && temp.length() == 0) {
                        temp = null;
                    }
                    savedResult = temp;
                }
                // The end of the line weighs four times as much as its start
                cachedResult = buildResult(resultText, lineEnum, isLifeLine ? spanY : spanX, (startSlope * 1 + endSlope * 4) / 5, strength, luminance, savedResult);
                if (cachedResult != null) {
                    // Stored under the lineType string, which onViewStateRestored reads back into
                    // cachedResult.
                    preferencesEditor.putString(lineType, cachedResult);
                    preferencesEditor.commit();
                }

                // Reveals the text that was hidden at the start of the task.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                resultText.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                ErrorReporter.report(e, activity);
                            }
                        }
                    });
                }

                // Same toggle as the first listener, but without analytics, installed once the
                // reading exists.
                final Runnable toggleExpand = new Runnable() {
                    @Override
                    public void run() {
                        if (!expanded) {
                            expanded = true;
                            resultText.setText(fullText);
                            try {
                                ObjectAnimator.ofInt(resultText, "maxLines", 100).setDuration(250).start();
                            } catch (Exception e) {
                            }
                            moreText.setText(R.string.view_less);
                        } else {
                            expanded = false;
                            String shortText = fullText.split("\\r?\\n")[0];
                            try {
                                ObjectAnimator.ofInt(resultText, "maxLines", 8).setDuration(250).start();
                            } catch (Exception e) {
                            }
                            resultText.setText(shortText);
                            moreText.setText(R.string.view_more);
                        }
                    }
                };

                moreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleExpand.run();
                    }
                });
            }
        };
        // The thread is always created but started only without a cached result; an unstarted
        // thread is not alive, so the join below is then skipped.
        Thread computeThread = new Thread(computeTask);
        if (cachedResult == null || cachedResult.length() == 0) {
            computeThread.start();
        } else if (resultText != null){
            showResultText(cachedResult, resultText);
        }

        // On API 19 and below the image loads on the calling thread; above it, the separate thread
        // is joined at once, so onCreateView waits for the image either way.
        if (Build.VERSION.SDK_INT <= 19) {
            loadHandImage(lineEnum, view);
        } else {
            Thread handThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadHandImage(lineEnum, view);
                }
            });
            handThread.start();
            try {
                handThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                ErrorReporter.report(e, activity, false);
            }
        }
        try {
            // Waits at most 550 ms for the reading; if it takes longer the view is returned and
            // the text arrives later through runOnUiThread.
            if (computeThread.isAlive()) {
                computeThread.join(550);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return view;
    }

   /**
    * Shows the hand image with lines drawn on it. A stored rendering is looked up only when a
    * cached reading exists; otherwise, or when the lookup fails or yields null, the lines are
    * rendered onto handFile and saved under lineType for later use.
    */
   private void loadHandImage(final LineType lineEnum, final View view) {
       final Bitmap rendered;
       Bitmap temp = null;
       try {
           if (cachedResult != null) {
                    temp = BitmapUtils.loadBitmap(lineType, activity, false, true);
           }
       } catch (Exception e) {
           e.printStackTrace();
           ErrorReporter.report(e, activity);
       }

       if (temp != null) {
           rendered = temp;
       } else {
           final float scaleRatio = ((ResultsViewActivity)activity).getScaleRatio();
           rendered =
                   BitmapUtils.renderLinesImage(activity, handFile, lineEnum, 0.085f, 0.40f, 0.075f, scaleRatio, false, savedResultMode);
           BitmapUtils.saveBitmap(rendered, lineType, activity, true);
       }
       try {
           // A failure to show the bitmap is reported instead of thrown, so view creation
           // continues.
           final ImageView imgView = (ImageView) view.findViewById(R.id.handResultsView);
           imgView.setImageBitmap(rendered);
       } catch (Exception e) {
           e.printStackTrace();
           ErrorReporter.report(e, activity);
       }
   }

    /**
     * Binds the three share buttons. Each click tracks an event, fetches the current share URL,
     * and shares the URL alone when shareText is null or with the text otherwise. Called once with
     * null from onCreateView and again from showResultText, which replaces the earlier listeners.
     */
    private void setupShareButtons(ImageButton twitterButton, ImageButton whatsappButton, ImageButton facebookButton, final String shareText) {
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker tracker = new AnalyticsTracker();
                tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "HandTwitterShare", lineType);
                String url = getShareUrl();
                if (shareText == null) {
                    ShareHelper.share(url, v, activity, "twitter", false);
                } else {
                    ShareHelper.share(url, shareText, v, activity, "twitter", false);
                }
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker tracker = new AnalyticsTracker();
                tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "HandWhatsappShare", lineType);
                String url = getShareUrl();
                if (shareText == null) {
                    ShareHelper.share(url, v, activity, "whatsapp", false);
                } else {
                    ShareHelper.share(url, shareText, v, activity, "whatsapp", false);
                }
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker tracker = new AnalyticsTracker();
                tracker.trackEvent((Application) activity.getApplication(), "ClickEvent", "HandFacebookShare", lineType);
                String url = getShareUrl();
                if (shareText == null) {
                    ShareHelper.share(url, v, activity, "facebook", false);
                } else {
                    ShareHelper.share(url, shareText, v, activity, "facebook", false);
                }
            }
        });
    }

    /**
     * Generates the reading on the caller's thread (the compute worker), posts its display to the
     * UI thread while the activity is alive, and returns the text for caching either way. The
     * startSlope parameter receives the blended slope.
     */
    private String buildResult(final TextView textView, final LineType lineType, final int span, final double startSlope, final float strength, final float luminance,
                               final String savedResult) {
        final String result = ReadingGenerator.generate(activity, lineType, span, startSlope, strength, luminance, savedResult);
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showResultText(result, textView);
                }
            });
        }

        return result;
    }

    /**
     * Sets fullText, shows its first line and rebinds the share buttons with a fixed title
     * followed by that line. On a null result, concat throws and the exception is reported, so the
     * text view and share buttons are left unchanged.
     */
    private void showResultText(String result, TextView textView) {
        String shareText;
        try {
            fullText = result;
            String shortText = null;
            if (result != null) {
                shortText = result.split("\\r?\\n")[0];
            }
            shareText = "Acme Palm Reading!\n".concat(shortText);
            setupShareButtons(twitterButton, whatsappButton, facebookButton, shareText);
            textView.setText(shortText);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, activity);
        }
    }

    /**
     * Joins the flags with dots: {true, false, true} gives "true.false.true", and an empty array
     * gives "".
     */
    private String formatLines(boolean[] flags) {

        String result = "";
        try {
            for (boolean flag : flags) {
                result = result.length() == 0 ? result + flag : result + "." + flag;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, activity);
        }
        return result;
    }

    /**
     * Decodes the hand photo at half size in each dimension with no density scaling, so 4000x3000
     * becomes 2000x1500. When line is non-null the result is rotated 90 degrees, giving 1500x2000.
     * Returns null when the file is missing or cannot be decoded.
     */
    private Bitmap loadHandBitmap(PointCollection line) {
        File file = new File(LocalStorage.getBaseDir() != null ? LocalStorage.getBaseDir() : activity.getFilesDir(), handFile);
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = 2;
        try {
            FileInputStream is = new FileInputStream(file.getAbsolutePath());
            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, activity);
        }
        if (bitmap == null) {
            return null;
        }
        if (line == null) {
            return bitmap;
        }


        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

    }

    /**
     * Reads back the reading the compute task stored under lineType; only a non-empty value
     * replaces cachedResult. This runs after onCreateView, so it takes effect when the view is
     * built again.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        try {
            String temp = activity.getPreferences(Context.MODE_PRIVATE).getString(lineType, null);
            if (temp != null && temp.length() > 0) {
                cachedResult = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, activity);
        }
    }

    /**
     * Prefers the activity's current share URL; if the cast or the call fails, the argument value
     * is returned.
     */
    private String getShareUrl() {
        String url = shareUrl;
        try {
            url = ((ResultsViewActivity)activity).getShareUrl();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, activity);
        }
        return url;
    }
}
