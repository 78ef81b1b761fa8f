package com.evnoro.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** Starts the replacement backend for a test and points the app's settings at it. */
public class BackendRule extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer();
        server.start();
        // These are set before any activity starts, so the app's settings point at the local
        // server for the whole test.
        System.setProperty("backend.url", server.getUrl());
        System.setProperty("upload.url", server.getUrl() + "/upload/test");
    }

    @Override
    protected void after() {
        // The properties are cleared so that the next test never reaches a stopped server.
        server.stop();
        System.clearProperty("backend.url");
        System.clearProperty("upload.url");
    }

    /** Runs the main looper until the condition holds (work on background threads goes on). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main thread. The sleep then gives the background work
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs the callbacks queued by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
