package com.evnoro.news.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import bolts.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The request rules, against a tiny local server whose answers the replacement backend never gives. */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksExecutorTest {

    /**
     * The server's handler thread writes the counts, and the test thread reads them.
     */
    private final Map<String, Integer> attempts = new ConcurrentHashMap<>();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free loopback port, so each test gets its own server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each test request uses its own path, so this count is the number of attempts for
            // that one request.
            attempts.merge(path, 1, Integer::sum);
            exchange.getRequestBody().close();
            // "/failed-later" also starts with "/failed", so it gets the same 200 "FAILED" answer.
            byte[] body = path.startsWith("/failed") ? "FAILED".getBytes() : new byte[0];
            // "/empty..." and "/failed" answer 200, the others 500
            exchange.sendResponseHeaders(path.startsWith("/empty") || path.startsWith("/failed") ? 200 : 500, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int attemptsOf(String path, HttpTasksExecutor.Method method) throws Exception {
        Task<JSONResult> task = HttpTasksExecutor.request(url + path, JSONResult.ResultType.STRING,
                RuntimeEnvironment.getApplication(), method, new JSONObject());
        task.waitForCompletion();
        assertTrue(path, task.isFaulted());
        // This unboxes to int, so a path the server never saw fails with a NullPointerException
        // here rather than as a count of 0.
        return attempts.get(path);
    }

    @Test
    public void emptyOrFailedBodiesFailAndOnlyIoAndTimeoutFailuresAreRetriedUpToFiveAttempts() throws Exception {
        // GET reports an empty or "FAILED" body as a timeout: retried
        assertEquals(5, attemptsOf("/failed", HttpTasksExecutor.Method.GET));
        assertEquals(5, attemptsOf("/empty-get", HttpTasksExecutor.Method.GET));
        // POST reports an empty body as a null response: not retried
        assertEquals(1, attemptsOf("/empty-post", HttpTasksExecutor.Method.POST));
        // the JDK's failure message names the URL, so a failure on "/i/o" reads as an i/o failure
        assertEquals(5, attemptsOf("/i/o", HttpTasksExecutor.Method.POST));
        assertEquals(1, attemptsOf("/error", HttpTasksExecutor.Method.POST));
        // a GET failing on its status leaves unsafe TLS renegotiation off
        assertEquals(1, attemptsOf("/error-get", HttpTasksExecutor.Method.GET));
        // Boolean.getBoolean reads a system property, so this checks the JVM-wide setting after
        // the GET above.
        assertFalse(Boolean.getBoolean("sun.security.ssl.allowUnsafeRenegotiation"));
    }

    @Test
    public void aDelayedRequestWaitsThenGetsTheSameRetries() throws Exception {
        long start = System.currentTimeMillis();
        Task<JSONResult> task = HttpTasksExecutor.request(url + "/failed-later", JSONResult.ResultType.STRING,
                RuntimeEnvironment.getApplication(), HttpTasksExecutor.Method.GET, new JSONObject(), 500);
        task.waitForCompletion();
        // The 500 ms delay passed to request must pass before the first attempt.
        assertTrue(System.currentTimeMillis() - start >= 500);
        // The delay does not cut the retries: the "FAILED" body still gives five attempts.
        assertEquals(5, (int) attempts.get("/failed-later"));
    }
}
