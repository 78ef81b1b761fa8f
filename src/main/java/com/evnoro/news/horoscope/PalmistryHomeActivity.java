/*
 * Runs the palmistry start screen: two buttons open the camera screen for the right hand (the male
 * button, isLeft false) or the left hand (the female button, isLeft true), and a third reopens the
 * last saved reading. onCreate builds the view and wires the buttons, then loads the shared "data"
 * preferences that the listeners read later. On release, a camera button checks the camera
 * permission, and in online mode the storage permissions too, before startCamera runs. Missing
 * permissions are requested with code 2 (right hand) or 3 (left hand), and
 * onRequestPermissionsResult starts the same hand once they are granted. The saved-results button
 * stores the saved line flags in ImageDetectionService and then opens ResultsViewActivity.
 */
package com.evnoro.news.horoscope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evnoro.news.Application;
import com.evnoro.news.ConnectionChecker;
import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.PermissionHelper;

public class PalmistryHomeActivity extends AppCompatActivity {
    String zodiac;
    ConnectionChecker session;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Button takePictureMaleButton, takePictureFemaleButton, savedResultsButton;

    /**
     * Set in onCreate and read again from PalmistryOnlineMode on every touch, so
     * onRequestPermissionsResult sees the value from the touch that made the request.
     */
    private boolean onlineMode;
    private Activity context;
    /**
     * Sent to CamActivity as the showRect extra; it stays false unless the "showRect" preference
     * holds true.
     */
    private boolean showRect;
    /**
     * Set only in initPreferences. The listeners and startCamera cast its Application, so it must
     * be set before any tap. onCreate does this within the same call.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Prefs must be loaded before applyTheme, which takes them. Theme and language are applied
        // before setContentView inflates the layout.
        prefs = context.getSharedPreferences("data", MODE_PRIVATE);
        ActivityHelper.applyLanguage(this);
        DailyUtils.applyTheme(prefs, this);
        setContentView(R.layout.activity_palmistry_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.palmistry_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only after setSupportActionBar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The listeners are attached before initPreferences sets activity, which is fine because
        // they run only on later taps.
        setupPictureButtons();
        setupSavedResultsButton();
        initPreferences();
        // The default is the field's current value, false.
        showRect = prefs.getBoolean("showRect", showRect);
        onlineMode = prefs.getBoolean("PalmistryOnlineMode", false);
        try {
            System.gc();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void setupSavedResultsButton() {
        savedResultsButton = (Button) findViewById(R.id.savedResults);
        // If reading the preferences throws, savedFileName stays null, and only the scaleRatio
        // test below decides whether the button is hidden.
        SharedPreferences sharedPrefs = null;
        String savedFileName = null;
        try {
            sharedPrefs = getSharedPreferences("data", MODE_PRIVATE);
            savedFileName = sharedPrefs.getString("savedImage", "");
        } catch (Exception e1) {
            e1.printStackTrace();
            ErrorReporter.report(e1, this);
        }
        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        savedResultsButton.setTypeface(t);

        savedResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    try {
                        AnalyticsTracker at = new AnalyticsTracker();
                        at.trackEvent((Application) context.getApplication(), "ClickEvent", "LoadReading");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e, context);
                    }

                    // Rereads the preferences at click time, so a reading saved after onCreate is
                    // picked up.
                    Intent intent = new Intent(context, ResultsViewActivity.class);
                    SharedPreferences prefs = context.getSharedPreferences("data", MODE_PRIVATE);
                    String fileName = prefs.getString("savedImage", "");
                    float scaleRatio = prefs.getFloat("scaleRatio", 1.25f);
                    String lines = prefs.getString("lines", "");

                    // fileName only shows that a reading was saved. The extras pass the fixed
                    // names "filteredHandImg" and "originalHandImg", not fileName.
                    if (fileName.length() > 0) {
                        intent.putExtra("file", "filteredHandImg");
                        intent.putExtra("handFile", "originalHandImg");
                        intent.putExtra("isSavedResult", true);
                        intent.putExtra("scaleRatio", scaleRatio);

                        // Saved line flags are stored as dot-separated booleans
                        boolean[] lineFlags = new boolean[]{true, true, true};
                        // For example, "true.false.true" splits into three parts and gives {true,
                        // false, true}. With fewer than three parts, all flags stay true.
                        // parseBoolean yields false for any part other than "true" in any case.
                        if (lines.length() > 0) {
                            try {
                                String[] lineArr = lines.split("\\.");
                                if (lineArr.length > 2) {
                                    lineFlags[0] = Boolean.parseBoolean(lineArr[0]);
                                    lineFlags[1] = Boolean.parseBoolean(lineArr[1]);
                                    lineFlags[2] = Boolean.parseBoolean(lineArr[2]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Must come before startActivity, because ResultsViewActivity reads these
                        // flags in its onCreate.
                        ImageDetectionService.setLineFlags(lineFlags);

                        String sharedUrl = prefs.getString("sharedUrl", "");
                        // An empty saved link falls back to the app's store page.
                        if (sharedUrl.length() > 0)
                            intent.putExtra("shareUrl", sharedUrl);
                        else
                            intent.putExtra("shareUrl", "https://play.google.com/store/apps/details?id=com.evnoro.news");

                        startActivity(intent);
                        context.overridePendingTransition(R.transition.pull_in_left_normal, R.transition.push_out_right_normal);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.noSavedResultFound), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                    ErrorReporter.report(ee, context);
                }

            }
        });

        // Hide the button when no saved reading is available
        boolean scaleRatioMissing = false;
        // -1 marks a scaleRatio that was never saved. A saved reading needs both that ratio and an
        // image name, or the button is hidden.
        if (prefs != null) {
            scaleRatioMissing = prefs.getFloat("scaleRatio", -1) == -1;
        }

        if ((savedFileName != null && savedFileName.length() == 0) || scaleRatioMissing) {
            savedResultsButton.setVisibility(View.GONE);
        }
    }

    private void setupPictureButtons() {
        takePictureMaleButton = (Button) findViewById(R.id.takePictureMale);

        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        takePictureMaleButton.setTypeface(t);

        takePictureFemaleButton = (Button) findViewById(R.id.takePictureFemale);
        takePictureFemaleButton.setTypeface(t);

        // Opens the camera for the right hand without a permission check. It takes the same steps
        // as startCamera(false).
        takePictureMaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AnalyticsTracker at = new AnalyticsTracker();
                    at.trackEvent((Application) activity.getApplication(), "ClickEvent", "TakePictureMale");
                    Intent intent = new Intent(context, CamActivity.class);
                    intent.putExtra("isLeft", false);
                    intent.putExtra("showRect", showRect);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, context);
                }
            }
        });


        takePictureFemaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AnalyticsTracker at = new AnalyticsTracker();
                    at.trackEvent((Application) activity.getApplication(), "ClickEvent", "TakePictureFemale");
                    Intent intent = new Intent(context, CamActivity.class);
                    intent.putExtra("isLeft", true);
                    intent.putExtra("showRect", showRect);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, context);
                }
            }
        });

        // Reads onlineMode again on each event. The permission check runs only on ACTION_UP.
        takePictureMaleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onlineMode = prefs.getBoolean("PalmistryOnlineMode", false);
                getResources().getDrawable(R.drawable.purple_rectangle_pressed);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        boolean cameraPermissionGranted = PermissionHelper.hasPermission(context, Manifest.permission.CAMERA);

                        boolean writePermissionGranted = PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        boolean readPermissionGranted = PermissionHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

                        // The camera opens when the camera permission is granted and, in online
                        // mode, both storage permissions are too. For example, offline with only
                        // the camera granted, it opens at once.
                        if (cameraPermissionGranted && (!onlineMode || (writePermissionGranted && readPermissionGranted))) {
                            startCamera(false);
                        } else {
                            // With the camera granted, only storage can be missing, so only
                            // storage is requested. With storage granted, only the camera is
                            // requested. With both missing, online mode asks for all three and
                            // offline mode asks for the camera alone.
                            if (cameraPermissionGranted) {
                                PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                            } else if (writePermissionGranted && readPermissionGranted) {
                                PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 2);
                            } else {
                                if (onlineMode) {
                                    PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                                } else {
                                    PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 2);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e, context);
                    }
                    // Only ACTION_UP is reported as handled. Every other action returns false, so
                    // the button's own touch handling still receives it.
                    return true;
                } else {
                    return false;
                }
            }
        });


        // Mirrors the right-hand listener for the left hand: startCamera(true), request code 3.
        takePictureFemaleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onlineMode = prefs.getBoolean("PalmistryOnlineMode", false);
                getResources().getDrawable(R.drawable.purple_rectangle_pressed);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        boolean cameraPermissionGranted = PermissionHelper.hasPermission(context, Manifest.permission.CAMERA);

                        boolean writePermissionGranted = PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        boolean readPermissionGranted = PermissionHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

                        if (cameraPermissionGranted && (!onlineMode || (writePermissionGranted && readPermissionGranted))) {
                            startCamera(true);
                        } else {
                            if (cameraPermissionGranted) {
                                PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                            } else if (writePermissionGranted && readPermissionGranted) {
                                PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 3);
                            } else {
                                if (onlineMode) {
                                    PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                                } else {
                                    PermissionHelper.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 3);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e, context);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Reloads prefs into the same field set in onCreate, and opens an editor on it.
     */
    private void initPreferences() {
        prefs = context.getSharedPreferences("data", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        zodiac = prefs.getString("Zodiac", "Default");
        session = new ConnectionChecker();
        activity = this;
    }

    /**
     * Only ever shows the saved-results button, never hides it, so a reading saved while away
     * becomes reachable on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
            String fileName = prefs.getString("savedImage", "");
            boolean scaleRatioMissing = false;
            if (prefs != null) {
                scaleRatioMissing = prefs.getFloat("scaleRatio", -1) == -1;
            }

            if (fileName.length() > 0 && !scaleRatioMissing) {
                savedResultsButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, this);
        }
    }

    /**
     * Logs the hand chosen, then opens CamActivity with isLeft and showRect. A permission check
     * must happen first, as the touch listeners and onRequestPermissionsResult do.
     */
    public void startCamera(boolean isLeft) {
        AnalyticsTracker at = new AnalyticsTracker();
        at.trackEvent((Application) activity.getApplication(), "ClickEvent", isLeft ? "TakePictureFemale" : "TakePictureMale");
        Intent intent = new Intent(context, CamActivity.class);
        intent.putExtra("isLeft", isLeft);
        intent.putExtra("showRect", showRect);
        context.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, which is the first permission requested. In online
        // mode the write permission is checked again directly.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && (!onlineMode || PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            startCamera(false);
        } else if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && (!onlineMode || PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            startCamera(true);
        } else if (requestCode == 2 || requestCode == 3) {
            Toast.makeText(this, getResources().getString(R.string.cameraPermissionDenied), Toast.LENGTH_LONG).show();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
