/*
 * Runs the app headless from HomeActivity against a local BackendServer: each activity is built
 * from the intent the previous one started, the main looper is settled between screens, and the
 * newest screen still open has its texts dumped. main runs the class through JUnitCore so that the
 * Robolectric runner supplies the Android environment.
 */
package com.evnoro.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The start command (README "Start"): runs the launcher activity in Robolectric with the
 * replacement backend, follows the activities it starts, and prints the visible texts of the
 * screen in front. Not a test: run through main.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Failure traces go to standard error; the exit status is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        server.start();
        // Both properties are set before any activity exists, so code reading them at startup sees
        // the local server.
        System.setProperty("backend.url", server.getUrl());
        System.setProperty("upload.url", server.getUrl() + "/upload/start");

        List<Activity> screens = new ArrayList<>();
        Intent next = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        // Ends when settling a screen started nothing; each intent's component class is loaded by
        // name and built through create, start and resume.
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, next).setup().get());
            settle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Searches from the newest screen backwards, skipping ones that finished themselves, and
        // prints only the first one still open.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing()) {
                System.out.println("== " + screens.get(i).getClass().getSimpleName());
                printTexts(screens.get(i).getWindow().getDecorView());
                break;
            }
        }
        server.stop();
    }

    /** Lets the screen's background work (network, timers) finish. */
    private static void settle() throws InterruptedException {
        // Sixty rounds of idling the main looper and sleeping 50 ms, about three seconds, give
        // background threads time to post results that the next idle then runs.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree; empty texts are not printed,
        // and children are visited depth first in order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
