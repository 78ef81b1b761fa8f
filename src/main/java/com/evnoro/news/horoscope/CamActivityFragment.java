/*
 * Runs a palm-capture screen. It opens the camera, lays a rotated hand guide over the preview, and
 * takes a picture when a countdown ends or the user taps. It then offers accept and reject
 * controls. On accept it replaces the activity content with a HandAnimationView and listens for
 * broadcasts from ImageDetectionService. These deliver rendered line images, report that no line
 * or an invalid image was found, or trigger the labelling pass and the results screen. The camera,
 * the service intent, both receivers and flags such as captureArmed, captureTaken and noLineFound
 * are shared by the UI thread, the timer, worker threads and the receivers.
 */
package com.evnoro.news.horoscope;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnoro.news.Application;
import com.evnoro.news.R;
import com.evnoro.news.analytics.FacebookInterstitialHelper;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.utils.BitmapUtils;
import com.evnoro.news.horoscope.utils.CustomDialog;
import com.evnoro.news.horoscope.utils.LineUtils;
import com.evnoro.news.horoscope.utils.LocalStorage;
import com.evnoro.news.horoscope.utils.VerticalTextView;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.horoscope.anim.FrameAnimationDrawable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Hosted by CamActivity, which it casts getActivity() to for the hand side and the camera-active
 * flag. After accept, the activity's content view no longer comes from this fragment, but its
 * receivers and fields keep driving that new content.
 */
public class CamActivityFragment extends Fragment {

    /**
     * Volatile because a worker thread started by ControlReceiver polls it every 500 ms and waits
     * until the user has accepted before showing the invalid-image dialog.
     */
    private volatile boolean accepted;
    private boolean rejected;
    /**
     * Set when the service reports an invalid image or no line. While set, showResults skips the
     * analyzing overlay and leaves the activity running after starting the results screen, and the
     * NO_LINE_FOUND thread dismisses its dialog.
     */
    private boolean noLineFound;
    private Drawable viewResultsButton;
    private Drawable viewResultsButtonPressed;
    private Drawable viewResultsReturnButton;
    private Drawable viewResultsReturnButtonPressed;
    /**
     * Stops showResults from starting ResultsViewActivity a second time. onResume clears it, so
     * coming back to this screen allows one more launch.
     */
    private boolean resultsOpened;

    /**
     * Empty override that does not call super, so nothing is written into the bundle for this
     * fragment when the activity saves its state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    private String logTag = "CameraTag";
    /**
     * Set once the picture callback has run. After that startCountdown refuses to arm again; the
     * reject handler clears it just before this activity finishes.
     */
    private boolean pictureTaken = false;
    /**
     * Monitor for the writes to captureArmed; the reads in startCountdown and the tap listener are
     * not synchronized.
     */
    private Object lock = new Object();

    /**
     * True while a countdown is running. The preview tap listener only captures while it is set,
     * and startCountdown will not start a second timer while it is set. It is cleared after a tap
     * capture or in onFinish.
     */
    private boolean captureArmed;
    /**
     * Assigned by setupPreview from openCamera; releaseCamera nulls it only when release succeeds.
     */
    private Camera camera;
    private CameraPreview1 cameraPreview;
    /**
     * JPEG bytes from the most recent capture, also written to the "hand" file that
     * HandAnimationView is built from.
     */
    private byte[] pictureData;
    /**
     * Backed by the private "data" preferences file. It supplies the countdown length switch and
     * the online-mode flag passed to the detection service.
     */
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Image ratio for line rendering. Interim render broadcasts may replace it through their
     * "imgRatio" extra, and it is forwarded to ResultsViewActivity.
     */
    private float scaleRatio;

    /**
     * Registered only in the accept handler; null before accept and after the STOP_SERVICE or
     * INVALID_IMAGE handling clears it.
     */
    private ImageReceiver imageReceiver;
    /**
     * Registered in onCreateView for INVALID_IMAGE and STOP_SERVICE; several paths unregister it,
     * and any second unregister is swallowed by their catch blocks.
     */
    private ControlReceiver stopReceiver;

    /**
     * Created 250 ms after each capture and kept so the reject handler, ControlReceiver and a
     * later retake can stop the same service.
     */
    private Intent serviceIntent;
    private HandAnimationView handView;
    private CountDownTimer countDownTimer;
    /**
     * The number the countdown shows next. It starts one above the requested seconds because each
     * tick decrements before displaying.
     */
    private int countdownValue;


    private boolean previewPending = true;

    private View rootView;
    /**
     * Activity captured in onCreateView so worker threads and receivers can still reach it when
     * getActivity() already returns null.
     */
    private FragmentActivity host;

    private boolean ready = true;

    /**
     * Runs once the camera delivers the JPEG. It shows accept and reject, releases the preview,
     * checks the size of the data, saves it to a file and starts the detection service on a worker
     * thread. It then wires the accept and reject listeners to that file.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Accept and reject become visible and are brought above the preview before any slow
            // work below runs.
            acceptRejectLayout.setVisibility(View.VISIBLE);
            acceptRejectLayout.bringToFront();
            pictureTaken = true;
            pictureData = data;

            overlayLayout.setVisibility(View.INVISIBLE);

            // The preview surface is released here. The Camera object itself stays referenced
            // until releaseCamera runs in onDestroy.
            if (cameraPreview != null) {
                cameraPreview.release();
            }

            try {
                // Data shorter than 10000 bytes is treated as a bad capture. The first time, it is
                // reported and the CameraHelper disabled flag is set. If the flag was already set,
                // a different report records that setting it did not help. The flow continues
                // either way.
                if (data.length < 10000) {
                    Log.d(logTag, "Invalid picture returned");
                    if (CameraHelper.isDisabled())
                        ErrorReporter.report(new Exception("Disabling not helping"), getActivity());
                    else {
                        ErrorReporter.report(new Exception("Invalid picture returned in callback"), getActivity());
                        CameraHelper.setDisabled(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            File file = null;

            try {
                // If creating or writing the file throws, the error is reported, file stays null,
                // and the accept handler later builds HandAnimationView with that null.
                file = LocalStorage.createFile("hand", ".jpg", getActivity(), false);
                BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(file));
                // The inner finally closes the stream even when write or flush throws; the outer
                // catch then reports that exception.
                try {
                    bs.write(data);
                    bs.flush();
                } finally {
                    bs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e,getActivity());
            }

            // The detection service is started from a worker thread after a 250 ms pause, so it
            // begins while the user is still choosing accept or reject.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }
                    try {
                        Context c;
                        // Only non-null on a retake within the same fragment. In that case the
                        // previous service run is stopped and its receivers are dropped before a
                        // new one starts, and any exception from unregistering is swallowed.
                        if (serviceIntent != null) {
                            try {
                                if (getActivity() != null)
                                    c = getActivity();
                                else
                                    c = getContext();

                                c.stopService(serviceIntent);
                                c.unregisterReceiver(imageReceiver);
                                c.unregisterReceiver(stopReceiver);
                                imageReceiver = null;
                            } catch (Exception e) { }
                        }

                        // Without a host activity no service is started, and nothing will later
                        // send render or upload broadcasts for this picture.
                        if (host == null)
                            return;

                        serviceIntent = new Intent(getActivity(), ImageDetectionService.class);
                        // The service receives the hand side and the online-mode preference, which
                        // defaults to false.
                        serviceIntent.putExtra("isLeft", leftHand);
                        serviceIntent.putExtra("PalmistryOnlineMode",preferences.getBoolean("PalmistryOnlineMode",false));
                        if(host != null)host.startService(serviceIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }

                }
            }).start();

            try {
                // Only a request for a collection after the large byte array has been written out;
                // the runtime may ignore it.
                System.gc();
            } catch (Exception e) { e.printStackTrace(); }

            final VerticalTextView acceptView = (VerticalTextView) rootView.findViewById(R.id.accept);
            final VerticalTextView rejectView = (VerticalTextView) rootView.findViewById(R.id.reject);

            // Final copy so the anonymous accept listener can capture the file, which may be null.
            final File handFile = file;

            // Handles accept. It clears both listeners so further taps do nothing, registers
            // imageReceiver and replaces the whole activity content with a HandAnimationView built
            // from the saved photo. It then broadcasts START_DISPLAY and marks the camera inactive
            // on CamActivity.
            final View.OnClickListener onAcceptClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accepted = true;
                    acceptView.setOnClickListener(null);
                    rejectView.setOnClickListener(null);

                    try {
                        AnalyticsTracker tracker = new AnalyticsTracker();
                        tracker.trackEvent((Application) getActivity().getApplication(), "ClickEvent", "Accept");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        ErrorReporter.report(ee, getActivity(), false);
                    }


                    // Registered only now, so render, no-line and upload broadcasts the service
                    // sends before the user accepts do not reach this fragment.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.RENDER_IMAGE_INTENT");
                    filter.addAction("android.intent.action.NO_LINE_FOUND");
                    filter.addAction("android.intent.action.TRIGGER_UPLOAD");

                    try {
                        imageReceiver = new ImageReceiver();
                        host.registerReceiver(imageReceiver, filter);
                    } catch (Exception e) {
                        ErrorReporter.report(e,getActivity());
                    }

                    // resultLayout becomes the parent for the hand animation and later for the
                    // analyzing overlay in showAnalyzingOverlay.
                    resultLayout = new RelativeLayout(getActivity());
                    handView = new HandAnimationView(getActivity(), handFile, resultLayout);
                    resultLayout.addView(handView);

                    // setContentView takes the camera layout out of the window; from here on the
                    // screen shows only resultLayout.
                    getActivity().setContentView(resultLayout);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.START_DISPLAY");
                    getActivity().sendBroadcast(intent);

                    // A ClassCastException or null activity is caught and reported, and the accept
                    // itself still stands.
                    try {
                        ((CamActivity) getActivity()).setCameraActive(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }
                }
            };

            // Handles reject. It drops the receivers and the service, clears the animation state
            // and restarts CamActivity for the same hand without the guide rectangle or a
            // transition animation, then finishes this activity.
            final View.OnClickListener onRejectClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        rejected = true;
                        AnalyticsTracker tracker = new AnalyticsTracker();
                        tracker.trackEvent((Application) getActivity().getApplication(), "ClickEvent", "Reject");

                        // imageReceiver is only non-null after an accept, so on a plain first
                        // reject stopReceiver stays registered until onDestroy unregisters it.
                        if (imageReceiver != null && host != null) {
                            try {
                                host.unregisterReceiver(imageReceiver);
                                host.unregisterReceiver(stopReceiver);
                            } catch (Exception e) {  }
                        }

                        try {
                            Context c;
                            if (getActivity() != null)
                                c = getActivity();
                            else
                                c = getContext();
                            // serviceIntent may still be null if the 250 ms starter thread has not
                            // run yet; the resulting exception is caught and reported.
                            c.stopService(serviceIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.report(e,getActivity());
                        }


                        // Clearing handView makes any later render broadcast return early in
                        // ImageReceiver.
                        handView = null;
                        if(handBitmap != null) {
                            handBitmap.recycle();
                            handBitmap = null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }

                    cameraPreview = null;

                    Intent intent = new Intent(getActivity(), CamActivity.class);
                    intent.putExtra("isLeft", leftHand);
                    intent.putExtra("showRect", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The new CamActivity is started before this one finishes, so the user moves
                    // straight to a fresh capture screen.
                    startActivity(intent);
                    getActivity().finish();
                    // Listeners are cleared after finish so a second tap during the close does
                    // nothing.
                    rejectView.setOnClickListener(null);
                    acceptView.setOnClickListener(null);
                    pictureTaken = false;
                }
            };

            acceptView.setOnClickListener(onAcceptClickListener);
            rejectView.setOnClickListener(onRejectClickListener);
        }
    };

    private RelativeLayout overlayLayout;
    /**
     * Set in onCreateView from CamActivity.isLeftHand() before setupPreview, which picks the guide
     * image and margins from it.
     */
    private boolean leftHand;
    /**
     * Guards every takePicture call in this class. It is set right after a successful call and
     * never cleared, so this fragment captures at most once through these guarded paths.
     */
    private boolean captureTaken;
    /**
     * Set to false in onCreateView whether or not the CamActivity cast works, so the instruction
     * text is not replaced.
     */
    private boolean showInstruction;
    /**
     * Self reference used by dialog handlers to check isAdded() before dismissing.
     */
    private Fragment fragment;

    /**
     * Read at creation; the countdown start thread reads the same preference again rather than
     * this field.
     */
    private boolean timerTenSec;
    private LinearLayout acceptRejectLayout;
    private RelativeLayout resultLayout;
    /**
     * Created by showAnalyzingOverlay inside resultLayout; hidden again when showResults ends.
     */
    private LinearLayout analyzingLayout;
    /**
     * Set after the results activity has been started. From then on INVALID_IMAGE broadcasts are
     * ignored.
     */
    private boolean resultsStarted;
    private Bitmap handBitmap;

    /**
     * The order matters here. The host is stored first for worker threads, the hand side is read
     * before setupPreview needs it, and stopReceiver is registered before any capture can start
     * the service. Two delayed threads then start the countdown after 400 ms and enable
     * tap-to-capture after 2000 ms.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = this;
        host = getActivity();
        try {
            // Catching Error as well covers runtimes where the rotationAnimation field is missing
            // and the access fails with a linkage error.
            forceRotationAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }
        rootView = inflater.inflate(R.layout.fragment_cam, container, false);

        acceptRejectLayout = (LinearLayout) rootView.findViewById(R.id.accept_reject);
        try {
            // Keeps the display on while the user holds a hand in front of the camera for the
            // countdown.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        preferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = preferences.edit();

        timerTenSec = preferences.getBoolean("showTimerTenSec", true);

        try {
            // A host that is not a CamActivity throws here; the exception is reported and leftHand
            // stays false, so the right-hand guide is used.
            leftHand = ((CamActivity) getActivity()).isLeftHand();

            showInstruction = false;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e,getActivity());
        }

        try {
            // If no camera can be opened, setupPreview returns early, the overlay is not shown,
            // and the later capture attempts find a null camera.
            setupPreview();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e,getActivity());
        }

        viewResultsButton        = getResources().getDrawable(R.drawable.view_results_btn);
        viewResultsButtonPressed = getResources().getDrawable(R.drawable.view_results_btn_pressed);
        viewResultsReturnButton        = getResources().getDrawable(R.drawable.view_results_btn_ret);
        viewResultsReturnButtonPressed = getResources().getDrawable(R.drawable.view_results_btn_ret_pressed);

        stopReceiver = new ControlReceiver();
        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction("android.intent.action.INVALID_IMAGE");
        stopFilter.addAction("android.intent.action.STOP_SERVICE");
        // Registered against the activity, so it lives until one of the unregister paths or
        // onDestroy removes it.
        getActivity().registerReceiver(stopReceiver, stopFilter);

        // Built but not passed to registerReceiver in this class.
        IntentFilter onlinefilter = new IntentFilter();
        onlinefilter.addAction("android.intent.action.ONLINE_PDF_DISPLAY");
        onlinefilter.addAction("android.intent.action.ONLINE_PDF_CANCELLED");
        onlinefilter.addAction("android.intent.action.ONLINE_IMAGE_DOWNLOADED");
        onlinefilter.addAction("android.intent.action.ONLINE_ERROR");
        onlinefilter.addAction("android.intent.action.INVALID_IMAGE1");

        // The 400 ms wait happens off the UI thread. The countdown is then started on the UI
        // thread, so the CountDownTimer callbacks also arrive there. It runs 10 seconds when the
        // preference is true or missing, and 15 otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(400);
                    if(host != null && !host.isFinishing()) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (preferences.getBoolean("showTimerTenSec", true))
                                    startCountdown(rootView, 10);
                                else
                                    startCountdown(rootView, 15);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity());
                }
            }
        }).start();


        if (showInstruction) {
            TextView tv = ((TextView) rootView.findViewById(R.id.textViewInstruction));
            tv.setText(R.string.text_view_instruction_box);
        }

        // Tap-to-capture is only installed after 2000 ms, so taps during the first two seconds
        // reach the preview frame with no listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                previewPending = false;
                try {
                    if(host != null && !host.isFinishing()) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((FrameLayout) rootView.findViewById(R.id.camera_preview)).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // Taps do nothing unless a countdown is armed, which
                                                    // also blocks taps after a capture has already been
                                                    // issued.
                                                    if (!captureArmed) {
                                                        return;
                                                    }
                                                    // With autofocus, the picture is taken by
                                                    // AutoFocusHandler once focusing reports back.
                                                    // Without it, the capture happens at once, guarded
                                                    // by captureTaken.
                                                    if (CameraHelper.supportsAutoFocus(camera, getActivity())) {
                                                        AutoFocusHandler focusHandler = new AutoFocusHandler();
                                                        camera.autoFocus(focusHandler);
                                                    } else {
                                                        if (captureTaken)
                                                            return;
                                                        camera.takePicture(null, null, pictureCallback);
                                                        captureTaken = true;
                                                    }
                                                    AnalyticsTracker tracker = new AnalyticsTracker();
                                                    tracker.trackEvent((Application) getActivity().getApplication(), "PhotoTaken", "ClickedByPersonCatch");

                                                    // Cancelling the timer keeps onFinish from issuing a
                                                    // second capture; disarming makes further taps
                                                    // return early.
                                                    countDownTimer.cancel();
                                                    synchronized (lock) {
                                                        captureArmed = false;
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    ErrorReporter.report(e,getActivity(), false);
                                                }
                                            }
                                        }
                                );
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity(), false);
                }
            }
        }).start();

        return rootView;
    }

    /**
     * Releases any current camera and preview first, then tries camera 0 and falls back to the
     * default camera. When flash is supported, it sets the torch and continuous-picture focus. If
     * opening fails altogether, it releases again, waits 1500 ms and tries once more, returning
     * null when that fails too.
     */
    public Camera openCamera() {
        releaseCamera();
        Camera c = null;
        try {
            // Camera.open(int) exists from API 9 onward; older platforms only have the no-argument
            // open().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    c = Camera.open(0);
                } catch (Exception e) {
                    releaseCamera();
                    ErrorReporter.report(e,getActivity(),false);
                    c = Camera.open();
                }
            } else
                c = Camera.open();

            if (c != null) {
                try {
                    Camera.Parameters parameters = c.getParameters();
                    // Torch and focus mode are applied together in one setParameters call and only
                    // on devices that report flash support. If the device rejects that call, the
                    // exception is reported and the camera is still returned.
                    if (CameraHelper.supportsFlash(c, getActivity())) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        c.setParameters(parameters);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity(),false);
                }
            }
            Log.d(logTag, "Got camera");
        } catch (Exception e) {
            ErrorReporter.report(e,getActivity());
            Log.d(logTag, "Did not get camera");
            try {
                releaseCamera();
                Thread.sleep(1500);             // give the camera time to be released
                c = Camera.open();
            } catch (Exception ee) {
                ee.printStackTrace();
                ErrorReporter.report(ee,getActivity());
                return c;
            }

            // Same parameter setup for the retried camera, but a failure here is only printed.
            try {
                Camera.Parameters parameters = c.getParameters();
                if (CameraHelper.supportsFlash(c, getActivity())) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    c.setParameters(parameters);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        return c;
    }

    /**
     * Opens the camera, trying openCamera once more after a null result. It adds a CameraPreview1
     * that fits its parent into the preview frame. On top it places a rotated, 60 % opaque hand
     * guide with a crosswire. Finally it shows the overlay and hides accept and reject.
     */
    public void setupPreview() {

        try {
            camera = openCamera();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e,getActivity());
        }

        if (camera == null) {
            ErrorReporter.report(new Exception("Unable to get camera!!!"), getActivity());
            try {
                camera = openCamera();
            } catch (Exception e) { }

            if (camera == null)
                return;
        }
        // Only reached with a non-null camera; the preview gets the same Camera instance that
        // pictureCallback and the timer use.
        cameraPreview = new CameraPreview1(getActivity(), camera, CameraPreview1.LayoutMode.FitToParent);

        FrameLayout previewLayout = ((FrameLayout) rootView.findViewById(R.id.camera_preview));
        previewLayout.addView(cameraPreview);

        //add the hand guide image
        Bitmap handImage;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        ImageView iv = new ImageView(getActivity().getApplicationContext());

        try {
            // Padding is a fraction of the screen. On a 1080 by 1920 screen, left is 1080/57 = 18,
            // right is 1080/12 = 90, top is 1920/90 = 21 and bottom is 1920/60 = 32.
            int paddL = getResources().getDisplayMetrics().widthPixels / 57;
            int paddR = getResources().getDisplayMetrics().widthPixels / 12;
            int paddT = getResources().getDisplayMetrics().heightPixels / 90;
            int paddB = getResources().getDisplayMetrics().heightPixels / 60;

            // For the left hand, top and bottom padding swap (32 and 21 on that screen), and a top
            // margin of width/15 = 72 pixels shifts the guide down.
            if (leftHand) {
                handImage = BitmapFactory.decodeResource(rootView.getContext().getResources(), R.drawable.hand_left);
                paddT = getResources().getDisplayMetrics().heightPixels / 60;
                paddB = getResources().getDisplayMetrics().heightPixels / 90;
                layoutParams.setMargins(0, getResources().getDisplayMetrics().widthPixels / 15, 0, 0);
            } else {
                handImage = BitmapFactory.decodeResource(rootView.getContext().getResources(), R.drawable.hand);
            }
            Matrix matrix = new Matrix();
            // The guide is rotated by 270 degrees before drawing, and rendered line images in
            // ImageReceiver get the same rotation.
            matrix.postRotate(270);
            Bitmap rotatedBitmap = Bitmap.createBitmap(handImage, 0, 0, handImage.getWidth(), handImage.getHeight(), matrix, true);

            Point center;
            Camera.Parameters cameraParameters = null;
            // If reading the parameters fails, the guide centre is computed without a preview
            // size.
            try {
                cameraParameters = camera.getParameters();
            } catch (Exception e) { ErrorReporter.report(e,getContext()); e.printStackTrace(); }

            if (cameraPreview != null && camera != null && cameraParameters != null)
                center = BitmapUtils.computeCenter(getActivity().getApplicationContext(), leftHand, cameraPreview.getPreviewSize(cameraParameters));
            else
                center = BitmapUtils.computeCenter(getActivity().getApplicationContext(), leftHand, null);

            // drawCrosswire draws through a Canvas on rotatedBitmap, which needs a mutable bitmap.
            // Any exception lands in the catch below, and then the guide image is not added.
            drawCrosswire(rotatedBitmap, center);

            iv.setPadding(paddL, paddT, paddR, paddB);
            iv.setAdjustViewBounds(true);
            iv.setLayoutParams(layoutParams);

            iv.setAlpha(0.6f);

            iv.setImageBitmap(rotatedBitmap);
            previewLayout.addView(iv);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e,getActivity());
        }
        // Runs even when the guide failed, so the overlay is still shown and accept and reject are
        // still hidden whenever a camera was obtained.
        overlayLayout = (RelativeLayout) rootView.findViewById(R.id.camera_overlay);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.bringToFront();
        acceptRejectLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Draws the crosswire resource onto the guide bitmap with its top-left corner at center, so
     * the point marks the corner of the image, not its middle.
     */
    private void drawCrosswire(Bitmap destination, Point center) {
        Canvas canvas = new Canvas(destination);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(20);
        canvas.drawBitmap(destination, new Matrix(), null);
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.crosswire), center.getX(), center.getY(), null);
    }

    /**
     * Runs on a worker thread. It shows the analyzing overlay unless noLineFound is set, logs the
     * view, waits 2500 ms and then starts ResultsViewActivity once. The activity is finished
     * afterwards only when a line was found, and the interstitial helper is asked to show an ad at
     * the end or after any failure.
     */
    private void showResults() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                if(getActivity() != null && !noLineFound) {
                    showAnalyzingOverlay();
                }
                    try {
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                        analyticsTracker.trackEvent((Application) getActivity().getApplication(), "ViewResults");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }

                    Thread.sleep(2500);
                    // The check and the set are not atomic, but onResume is the only place that
                    // clears the flag, so repeated TRIGGER_UPLOAD broadcasts normally launch one
                    // results screen.
                    if (resultsOpened)
                        return;

                    resultsOpened = true;

                    if (getActivity() != null) {
                        Intent resultsIntent = new Intent(getActivity(), ResultsViewActivity.class);
                        // The results screen gets a fixed "pic" file name, the current scaleRatio
                        // and the static shareUrl.
                        resultsIntent.putExtra("file", "pic");

                        resultsIntent.putExtra("scaleRatio", scaleRatio);
                        resultsIntent.putExtra("shareUrl", shareUrl);
                        startActivity(resultsIntent);
                        resultsStarted = true;
                        // Called right after startActivity so the custom slide transition replaces
                        // the default one.
                        getActivity().overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
                        if (!noLineFound) {

                            try {
                                getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // getView() may itself be null by then; that exception is swallowed, and
                        // the thread returns without showing the interstitial.
                        try {
                            ErrorReporter.report(new Exception("Null activity for results!!"), getView().getContext());
                        } catch (Exception e) {}
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity());
                    FacebookInterstitialHelper.showInterstitialIfReady(host);
                    return;
                }

                try {
                    // Throws when the overlay was never created, for example when noLineFound
                    // skipped it; that exception is swallowed.
                    analyzingLayout.setVisibility(View.GONE);
                } catch (Exception e) {}
                FacebookInterstitialHelper.showInterstitialIfReady(host);

            }
        }).start();
    }

    /**
     * Draws one text label per detected line onto the hand bitmap. Each line (head, heart, life)
     * is loaded from storage and handled only when it has more than 20 points. Its shape maps to a
     * level from 1 to 8, which selects a string resource such as "head5". Each block fails on its
     * own without stopping the others. Returns null when no handView exists.
     */
    private Bitmap analyzeHand(){

        if(handView == null)
            return null;
        Bitmap workingBitmap = handView.getHandBitmap();

        PointCollection headLine = LocalStorage.loadLine(LineUtils.LineType.HEAD_LINE, getActivity(), false);
        // Applied only to the slope of the right half of the x-sorted points; a steeper second
        // half raises the head and heart level by one.
        double slopeThreshold   = 0.2;
        if(headLine != null && headLine.getPoints() != null && headLine.getPoints().size() > 20) {
            try {
                // Points are sorted by x so that the two halves are the left and right parts of
                // the line.
                List<Point> headList = LineUtils.getSortedByX(headLine);
                double slope1 = LineUtils.getSlope(headList.subList(0,headList.size()/2));
                double slope2 = LineUtils.getSlope(headList.subList(headList.size()/2,headList.size()));

                int lineLengthX  = LineUtils.getSpanX(headLine);
                int intLineLengthX  = 40;

                int paddingFactor = 13;
                // The label position is a fraction of the bitmap width. A 1000 pixel wide bitmap
                // puts the head label at y = 170.
                int verticalOffset  = (int) (0.17 * handView.getBitmap().getWidth());
                // Integer division sets the level. A span of 92 gives |92 - 40| / 13 + 1 = 4 + 1 =
                // 5, or 6 if the second-half slope exceeds 0.2. A span of exactly 40 gives level
                // 1.
                int skewLevel = Math.abs(lineLengthX - (intLineLengthX)) / paddingFactor + 1;

                if(slope2 > slopeThreshold)
                    skewLevel++;

                // Levels above 8 are clamped, so only head1 to head8 are ever looked up; the
                // smallest possible level is 1.
                String messageId = "head" + (skewLevel > 8 ? 8 : skewLevel);
                int id = this.getActivity().getResources().getIdentifier(messageId, "string", getActivity().getPackageName());
                // getIdentifier returns 0 when no resource by that name exists; the label text
                // then falls back to an empty message.
                String message   = id == 0 ? "": this.getActivity().getResources().getString(id);
                BitmapUtils.drawLabel(workingBitmap, message, getActivity(), new Point(0, verticalOffset));

                // The fadeIn animation and invalidate make the view redraw with the new label.
                handView.setAnimation("fadeIn");
                handView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Extra fraction of width added to the life label's position, so it moves further down
        // when the heart block ran. By default the life label sits at 0.23 of the width; once the
        // heart block has run it sits at 0.29.
        double cumulativeOffset = 0.06;

        PointCollection heartLine = LocalStorage.loadLine(LineUtils.LineType.HEART_LINE, getActivity(), false);
        if(heartLine != null && heartLine.getPoints() != null && heartLine.getPoints().size() > 20) {
            try {

                List<Point> heartList = LineUtils.getSortedByX(heartLine);
                double slope1 = LineUtils.getSlope(heartList.subList(0, heartList.size() / 2));
                double slope2 = LineUtils.getSlope(heartList.subList(heartList.size() / 2, heartList.size()));

                int lineLengthX  = LineUtils.getSpanX(heartLine);
                // Same formula as the head line, but measured against 30. A span of 69 gives |69 -
                // 30| / 13 + 1 = 3 + 1 = 4.
                int intLineLengthX  = 30;

                int paddingFactor = 13;
                int verticalOffset  = (int) (0.23 * handView.getBitmap().getWidth());
                // Set before the label is drawn, so the life label moves down even if the heart
                // drawing throws after this point.
                cumulativeOffset = 0.12;
                int skewLevel = Math.abs(lineLengthX - (intLineLengthX)) / paddingFactor + 1;

                if(slope2 > slopeThreshold)
                    skewLevel++;

                String messageId = "heart" + (skewLevel > 8 ? 8 : skewLevel);
                int id = this.getActivity().getResources().getIdentifier(messageId, "string", getActivity().getPackageName());
                String message   = id == 0 ? "": this.getActivity().getResources().getString(id);
                BitmapUtils.drawLabel(workingBitmap, message, getActivity(), new Point(0, verticalOffset));

                handView.setAnimation("fadeIn");
                handView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        PointCollection lifeLine = LocalStorage.loadLine(LineUtils.LineType.LIFE_LINE, getActivity(), false);
        if(lifeLine != null && lifeLine.getPoints() != null && lifeLine.getPoints().size() > 20) {
            try {

                // The life line uses its full length and its average strength, not the x span and
                // slope used for the head and heart lines.
                double lineStrength     = LineUtils.getAverageStrength(lifeLine);
                int lineLengthX          = (int)LineUtils.getLength(lifeLine);
                int intLineLengthX       = 50;

                int paddingFactor = 15;
                int verticalOffset  = (int) ((0.17 + cumulativeOffset) * handView.getBitmap().getWidth());
                // average of a length based level and a random one
                int skewLevel = (int) (((Math.abs(lineLengthX - (intLineLengthX)) / paddingFactor + 1 + (lineStrength > 0.2 ? 1 : 0)) + (Math.random() * 7 + 1)) / 2);
                // Only the top needs a clamp; the smallest result is (1 + 1) / 2 = 1.
                skewLevel = skewLevel > 8 ? 8 : skewLevel;

                String messageId = "life" + skewLevel;
                int id = this.getActivity().getResources().getIdentifier(messageId, "string", this.getActivity().getPackageName());
                String message   = id == 0 ? "": this.getActivity().getResources().getString(id);
                BitmapUtils.drawLabel(workingBitmap, message, getActivity(), new Point(0, verticalOffset));

                handView.setAnimation("fadeIn");
                handView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return workingBitmap;
    }

    /**
     * Posts to the UI thread. There it builds a centred horizontal bar that holds a rotated
     * vertical "analyzing" text and a looping frame animation, and adds the bar to resultLayout.
     * Before accept, resultLayout is null and the resulting exception is reported.
     */
    private void showAnalyzingOverlay() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        RelativeLayout.LayoutParams linLayoutParam = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        linLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        analyzingLayout = new LinearLayout(getActivity());
                        analyzingLayout.setOrientation(LinearLayout.HORIZONTAL);
                        analyzingLayout.setLayoutParams(linLayoutParam);
                        analyzingLayout.setGravity(Gravity.CENTER);
                        analyzingLayout.setPadding(5,14,-16,14);

                        LinearLayout.LayoutParams txtLayoutParam =new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        FrameAnimationDrawable frameAnimation;
                        ImageView image=null;
                        // The animation is read from the raw stream of the loading resource;
                        // turning off one-shot makes it loop until the bar is hidden.
                        frameAnimation = new FrameAnimationDrawable(getResources().openRawResource(R.drawable.loading));
                        frameAnimation.setOneShot(false);
                        image = new ImageView(getActivity().getApplicationContext());
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        image.setImageDrawable(frameAnimation);

                        final VerticalTextView progress = new VerticalTextView(getActivity(), null);
                        progress.setGravity(Gravity.CENTER);
                        progress.setText(getActivity().getResources().getString(R.string.analyzing));
                        progress.setTextColor(Color.WHITE);
                        progress.setLayoutParams(txtLayoutParam);
                        progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        // The 180 degree turn matches the vertical text orientation used for the
                        // other labels on this rotated screen.
                        progress.setRotation(180);
                        analyzingLayout.addView(progress);
                        analyzingLayout.addView(image);
                        analyzingLayout.setBackgroundColor(Color.parseColor("#BC141414"));
                        resultLayout.addView(analyzingLayout);
                        // Started only after the view has been added, so the first frames are
                        // drawn in place.
                        frameAnimation.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the window to cross-fade instead of rotating when the screen turns. An Error is caught
     * too, because the rotationAnimation field does not exist on older platform versions.
     */
    private void forceRotationAnimation() {
        try {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams attribs = window.getAttributes();
            // cross-fade instead of rotating the window when the screen turns
            attribs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            window.setAttributes(attribs);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }

    /**
     * Arms capture and starts a CountDownTimer whose total is time * 970 + 250 ms with a 970 ms
     * tick. Each tick shows the next number, turning red below 4, and clears it again 800 ms
     * later. onFinish takes the picture. Calls after a capture, or while a countdown is already
     * armed, return at once.
     */
    private void startCountdown(View cameraView,int time){

        if (pictureTaken || captureArmed)
            return;
        synchronized (lock) {
            captureArmed = true;
        }

        // One above time because onTick decrements first. For time 10 the value starts at 11, the
        // first tick shows 10, and the total run is 10 * 970 + 250 = 9950 ms.
        countdownValue = time + 1;

        final LinearLayout countdownLayout = (LinearLayout) cameraView.findViewById(R.id.countdown_layout);

        if(getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownLayout.bringToFront();
                    countdownLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        final VerticalTextView countdownText = (VerticalTextView)countdownLayout.findViewById(R.id.countdown_text);
        // Created and started on the UI thread by the caller, so onTick and onFinish also run
        // there.
        countDownTimer = new CountDownTimer(time * 970 + 250, 970){

            @Override
            public void onTick(long millisUntilFinished) {
                countdownValue--;

                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                // Once the value drops below 4, the text stays red for the
                                // remaining numbers.
                                if(countdownValue < 4)
                                    countdownText.setTextColor(Color.RED);
                                countdownText.setText(Integer.toString(countdownValue));
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.report(e,getActivity());
                                countDownTimer.cancel();

                            }

                        }
                    });
                    }
                    else
                        countDownTimer.cancel();
                }

                catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity());
                }

                // Each number is shown for about 800 ms and then cleared, which makes it blink
                // within the 970 ms tick.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(800);
                            try {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                countdownText.setText("");
                                                // The layout is hidden only when the value has
                                                // reached 0 at the moment the clear runs.
                                                if (countdownValue == 0)
                                                    countdownLayout.setVisibility(View.INVISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ErrorReporter.report(e,getActivity());
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.report(e,getActivity());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.report(e,getActivity());
                        }
                    }
                }).start();
            }

            // Takes the picture when time runs out. It goes through autofocus when supported, and
            // captures directly if autoFocus throws or is unsupported, guarded by captureTaken. It
            // then hides the countdown and disarms. A null camera, as when setupPreview failed,
            // ends the countdown with no capture.
            @Override
            public void onFinish(){

                try {
                    if (camera == null)
                        return;

                    AutoFocusHandler focusHandler = new AutoFocusHandler();

                    if (CameraHelper.supportsAutoFocus(camera, getActivity())) {
                        try {
                            camera.autoFocus(focusHandler);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If a tap already took the picture, this returns before hiding the
                            // layout and disarming.
                            if (captureTaken)
                                return;
                            camera.takePicture(null, null, pictureCallback);
                            captureTaken = true;
                        }
                    } else {
                        if (captureTaken) {
                            return;
                        }
                        camera.takePicture(null, null, pictureCallback);
                        captureTaken = true;
                    }

                    // A null activity here throws after the capture was issued; the catch reports
                    // it and captureArmed stays set.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdownLayout.setVisibility(View.GONE);
                        }
                    });
                    synchronized (lock) {
                        captureArmed = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity());
                }
            }
        }.start();
    }






    /**
     * Takes the picture whether focusing succeeded or not, since the success flag is ignored. If
     * takePicture or the tracking call throws, one more capture is tried unless captureTaken is
     * already set. The tap path and the timer both use this handler, so the "AutoTimer" labels are
     * sent for taps too.
     */
    private class AutoFocusHandler implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera focusedCamera) {
            try {
                // Autofocus may report back after a capture already went out through another path;
                // this keeps the picture from being taken twice.
                if (captureTaken)
                    return;
                camera.takePicture(null, null, pictureCallback);
                // Set only after takePicture returns. When takePicture throws, it stays false and
                // the catch block can retry.
                captureTaken = true;

                AnalyticsTracker tracker = new AnalyticsTracker();
                tracker.trackEvent((Application) getActivity().getApplication(), "PhotoTaken", "ClickedByAutoTimerTry");

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e,getActivity(), false);

                try {
                    if (captureTaken)
                        return;
                    camera.takePicture(null, null, pictureCallback);
                    captureTaken = true;

                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.trackEvent((Application) getActivity().getApplication(), "PhotoTaken", "ClickedByAutoTimerCatch");


                } catch (Exception ee) {
                    ErrorReporter.report(e,getActivity());
                }
            }
        }
    }

    /**
     * Handles the two control broadcasts. INVALID_IMAGE stops the service, drops both receivers
     * and later shows a dialog that sends the user back. STOP_SERVICE just stops the service and
     * drops both receivers.
     */
    private class ControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent.getAction().equals("android.intent.action.INVALID_IMAGE")) {

                // Once the results screen has been started, a late invalid-image report is
                // ignored.
                if (resultsStarted)
                    return;

                noLineFound = true;
                // Both receivers are unregistered here, so this handling runs at most once and
                // later render broadcasts stop arriving.
                try {
                    getActivity().stopService(serviceIntent);
                    getActivity().unregisterReceiver(imageReceiver);
                    getActivity().unregisterReceiver(stopReceiver);
                } catch (Exception e) { }

                imageReceiver = null;

                // Waits off the UI thread, checking every 500 ms until the user accepts or the
                // fragment loses its activity. It then waits 3000 ms more before building the
                // dialog.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment detaches before accept, getActivity() returns null, the
                        // loop ends, and the check below skips the dialog.
                        while(!accepted && getActivity() != null){
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (getActivity() != null) {
                            try {
                                // The builder and the inflated view are prepared on the worker
                                // thread, but create and show run on the UI thread.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                                final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.invalid_image,null);
                                builder.setView(dialogView);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Dialog dialog = builder.create();
                                        VerticalTextView btn = (VerticalTextView) dialogView.findViewById(R.id.invalidButton);
                                        btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // Dismissal is skipped when the dialog is gone, the
                                                    // activity is finishing or the fragment is detached.
                                                    // onBackPressed runs in every case.
                                                    if (dialog != null && dialog.isShowing() && !getActivity().isFinishing() && fragment != null && fragment.isAdded())
                                                        dialog.dismiss();
                                                } catch (Exception e) {}

                                                getActivity().onBackPressed();
                                            }
                                        });
                                        // Cancelling the dialog, for example with back, also goes
                                        // back, the same as the button.
                                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                try {
                                                    if (dialog != null && !getActivity().isFinishing() && fragment != null && fragment.isAdded())
                                                        dialog.dismiss();
                                                } catch (Exception e) { }
                                                getActivity().onBackPressed();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                            } catch (Exception e) {
                                ErrorReporter.report(e,getContext());
                            }
                        }
                    }
                }).start();
            }
            else if (intent.getAction().equals("android.intent.action.STOP_SERVICE")) {

                try {
                    // Uses the activity when attached and falls back to the receiver's context, so
                    // the service can be stopped after detach.
                    Context c = context;
                    if (getActivity() != null)
                        c = getActivity();
                    // imageReceiver is cleared before unregistering, so other paths see null even
                    // if unregistering throws.
                    BroadcastReceiver receiver = imageReceiver;
                    imageReceiver = null;
                    if (c != null) {
                        c.stopService(serviceIntent);
                        c.unregisterReceiver(receiver);
                        c.unregisterReceiver(stopReceiver);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity(), false);
                }
            }
        }
    }

    /**
     * Receives the service's results after accept. RENDER_IMAGE_INTENT brings new images for the
     * hand animation, NO_LINE_FOUND shows a dialog and finishes, and TRIGGER_UPLOAD draws the
     * labels and opens the results.
     */
    private class ImageReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Only interim renders are played. "slide" loads the given file; the other names
            // re-render one line onto "hand.jpg". Each image is rotated by 270 degrees. Slides
            // play at once, while line animations wait for the previous animation to end.
            if (intent.getAction().equals("android.intent.action.RENDER_IMAGE_INTENT")) {
                try {
                    String file = intent.getStringExtra("file");


                    // Null before accept and after reject, so such broadcasts are dropped.
                    if(handView == null)
                        return;

                    // A broadcast without extras throws here; the outer catch reports it.
                    final String animation = intent.getExtras().getString("animation","");


                    Bitmap bitmap = null;

                    boolean slide = false;
                    if(animation.equals("slide"))
                        slide = true;

                    if (slide)
                        bitmap = BitmapUtils.loadBitmap(file, getActivity(), false, false);

                    // One retry after 500 ms covers a file that is not readable yet. If it is
                    // still missing, the user is sent back and the broadcast ends.
                    if (bitmap == null && slide) {
                        try {
                            Thread.sleep(500);
                            bitmap = BitmapUtils.loadBitmap(file, getActivity(), false, false);
                        } catch (Exception e) { }
                    }

                    if (bitmap == null && slide) {
                        try {
                            host.onBackPressed();
                            ErrorReporter.report(new Exception("Error while getting bitmap from cache: null"), getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.report(e,getActivity());
                        }
                        if (bitmap == null)
                            return;
                    }

                    if (intent.getExtras() != null) {
                        // Renders that are not interim, or that come without extras, fall through
                        // without changing the view.
                        if (intent.getExtras().getBoolean("isInterim")) {
                            if (!animation.equals("slide")) {

                                LineUtils.LineType lineType;
                                if (animation.equals("alongY"))             // life
                                    lineType = LineUtils.LineType.LIFE_LINE;
                                else if (animation.equals("alongX"))        // head
                                    lineType = LineUtils.LineType.HEAD_LINE;
                                else                                        // heart
                                    lineType = LineUtils.LineType.HEART_LINE;

                                // -1 means the extra was absent, and the previous scaleRatio is
                                // kept.
                                float imgRatio = intent.getFloatExtra("imgRatio", -1);
                                if(imgRatio != -1)
                                    scaleRatio = imgRatio;

                                bitmap = BitmapUtils.renderLinesImage(getActivity(), "hand.jpg", lineType, 0, 0, 0, scaleRatio, true, false);
                            }

                            Matrix matrix = new Matrix();
                            matrix.postRotate(270);
                            // The rotation matches the hand guide rotation used in setupPreview.
                            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                            if (animation != null) {

                                // Runs on the UI thread. "alongY" (life) starts with an extra
                                // factor of 0.45, and the other names set their animation. Then
                                // the new image becomes the current bitmap.
                                final Runnable play = new Runnable() {
                                    @Override
                                    public void run() {
                                        if(animation.equals("alongY")){
                                            handView.startAnimation(animation,0.45d);
                                        }

                                        else {
                                            handView.setAnimation(animation);
                                        }
                                        handView.setCurrentBitmap(rotatedBitmap);
                                    }
                                };

                                if (!animation.equals("slide")) {
                                    // Polls every 250 ms. An animation counts as finished only
                                    // after three "not running" checks 25 ms apart, which rules
                                    // out a brief gap. Unless the view's current animation is
                                    // "slide", it then stores the view's bitmap as the hand
                                    // bitmap, which analyzeHand later draws labels on.
                                    final Thread waitThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            while(true) {
                                                try {
                                                    Thread.sleep(250);
                                                    if (!handView.isAnimationRunning()) {
                                                        Thread.sleep(25);
                                                        if (!handView.isAnimationRunning()) {
                                                            Thread.sleep(25);
                                                            if (!handView.isAnimationRunning()) {
                                                                if(!"slide".equals(handView.getCurrentAnimation())){
                                                                    Bitmap handImg = handView.getBitmap();
                                                                    handView.setHandBitmap(handImg);
                                                                }
                                                                return;
                                                            }
                                                        }
                                                    }
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    ErrorReporter.report(e, getActivity());
                                                }
                                            }
                                        }
                                    });
                                    // Waits off the UI thread, which draws the animation, and one
                                    // line after the other in the order they came
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each starter thread holds the receiver's monitor
                                            // while it waits, so at most one line animation waits
                                            // or plays at a time.
                                            synchronized (ImageReceiver.this) {
                                                waitThread.start();

                                                try {
                                                    // The timeout is 17 s for the life line and 12 s for
                                                    // the others. After a timeout, play runs anyway
                                                    // while the poll thread keeps checking on its own.
                                                    if (animation.equals("alongY"))
                                                        waitThread.join(17000);
                                                    else
                                                        waitThread.join(12000 );
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    ErrorReporter.report(e, getActivity());
                                                }
                                                host.runOnUiThread(play);
                                            }
                                        }
                                    }).start();
                                } else
                                    play.run();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e,getActivity());
                }
            }
            else if (!intent.getAction().equals("android.intent.action.SCREEN_OFF"))
            {
                // Sets noLineFound and shows a CustomDialog whose button goes back. After 4 s the
                // dialog is dismissed, if still allowed, and the activity is finished.
                if (intent.getAction().equals("android.intent.action.NO_LINE_FOUND")) {
                    try {
                        if (getActivity() != null) {
                            noLineFound = true;
                            final CustomDialog dialog = new CustomDialog(getActivity(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().onBackPressed();
                                }
                            });

                            try {
                                if (getActivity() != null && !getActivity().isFinishing())
                                    if(Build.VERSION.SDK_INT <= 16 || !host.isFinishing())
                                        dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.report(e,getActivity());
                                // If showing failed, clearing the flag makes the timed thread skip
                                // the dismiss; it still finishes the activity.
                                noLineFound = false;
                            }

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(4000);
                                        try {
                                            if (noLineFound && getActivity() != null && !getActivity().isFinishing() && fragment != null && fragment.isAdded())
                                                if(Build.VERSION.SDK_INT <= 16 || !host.isFinishing())
                                                    dialog.dismiss();
                                        } catch (Exception e) { }

                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            getActivity().finish();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }
                }

                else if (intent.getAction().equals("android.intent.action.TRIGGER_UPLOAD")) {
                    try {
                        // The labels are drawn on the hand bitmap before the results flow starts,
                        // so they are in place before the 2500 ms wait in showResults ends.
                        analyzeHand();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }
                    try {
                        showResults();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(e,getActivity());
                    }
                }
            }
        }
    }

    /**
     * Releases the preview before the camera. The camera field is nulled only when
     * camera.release() returns normally.
     */
    private void releaseCamera() {
        try {
            if (cameraPreview != null)
                cameraPreview.release();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e,getActivity());
        }

        if (camera != null) {
            try {
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e,getActivity());
            }
        }
    }

    /**
     * Unregisters both receivers, stops the countdown so onFinish cannot touch a released camera,
     * and releases the camera. An exception while unregistering, such as from a receiver that was
     * already removed, is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (imageReceiver != null)
                getActivity().unregisterReceiver(imageReceiver);
            getActivity().unregisterReceiver(stopReceiver);
        } catch (Exception e) { }

        try {
            if(countDownTimer != null) {
                try {
                    countDownTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e,getActivity());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing this lets showResults open the results screen again after the user comes back.
        resultsOpened = false;
    }


    /**
     * Static and public; showResults passes it to ResultsViewActivity under "shareUrl".
     */
    public static String shareUrl = "https://play.google.com/store/apps/details?id=com.evnoro.news";


}
