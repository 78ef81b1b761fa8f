/*
 * Runs HTTP requests as Bolts tasks: JSON GET and POST calls, image downloads and multipart
 * uploads. A JSON request goes from a request overload to requestWithRetry. That method runs
 * getJson or postJson on the shared bounded networkExecutor, then, in a BACKGROUND_EXECUTOR
 * continuation, retries certain failures. The body is wrapped in a JSONResult of the requested
 * shape. Relative URLs get the backend host from a system property, bodies are read through
 * readStream, and errors are reported via ErrorReporter and returned as faulted tasks rather than
 * thrown.
 */
package com.evnoro.news.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.evnoro.news.R;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.FileSaver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

public class HttpTasksExecutor {

    private static final int cpuCount;
    private static final int corePoolSize;
    private static final int maxPoolSize;

    public static enum Method {
        GET, POST, PUT, DELETE
    }

    static {
        // Pool size follows the CPU count read once at class load: with 4 processors the pool
        // keeps 4 core threads and may grow to 8.
        cpuCount = Runtime.getRuntime().availableProcessors();
        corePoolSize = cpuCount;
        maxPoolSize = cpuCount * 2;
    }

    /**
     * Names each pool thread with a running index starting at 1, so threads appear as
     * ParseRequest.NETWORK_EXECUTOR-thread-1, -thread-2 and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadIndex = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ParseRequest.NETWORK_EXECUTOR" + "-thread-" + threadIndex.getAndIncrement());
        }
    };

    private static ThreadPoolExecutor createExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                                     TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        ThreadPoolExecutor exec = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue,
                threadFactory);
        // Lets even core threads end after the keep-alive time, so an idle pool shrinks to zero
        // threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            exec.allowCoreThreadTimeOut(true);
        }

        // Turns off HTTP connection reuse for the whole process; this runs once, when
        // networkExecutor is built at class load, so it is in effect before any request made here.
        System.setProperty("http.keepAlive", "false");
        return exec;
    }

    /**
     * ThreadPoolExecutor adds threads above the core count only once the 32-slot queue is full:
     * with 4 CPUs, tasks 5 to 36 wait in the queue, tasks 37 to 40 get extra threads, and a 41st
     * task arriving while all are busy is rejected.
     */
    static final ExecutorService networkExecutor = createExecutor(corePoolSize, maxPoolSize, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(
            32), threadFactory);

    public static Task<JSONResult> request(final String url, final JSONResult.ResultType type, final Context context, final Method method, final JSONObject params) {
        return requestWithRetry(url, type, context, method, 0, params, null, false);
    }

    public static Task<JSONResult> request(final String url, final JSONResult.ResultType type, final Context context, final Method method, final JSONObject params, boolean shouldCancel) {
        return requestWithRetry(url, type, context, method, 0, params, null, shouldCancel);
    }

    public static Task<JSONResult> request(final String url, final JSONResult.ResultType type, final Context context, final Method method, final JSONObject params, final int delay) {
        // waits delay milliseconds, then sends with the same retries as the other overloads
        return Task.delay(delay).onSuccessTask(new Continuation<Void, Task<JSONResult>>() {
            @Override
            public Task<JSONResult> then(Task<Void> task) throws Exception {
                return requestWithRetry(url, type, context, method, 0, params, null, false);
            }
        });
    }

    /**
     * The headers are always null from the public overloads, and shouldCancel is passed along but
     * never read.
     */
    private static Task<JSONResult> requestWithRetry(final String url, final JSONResult.ResultType type, final Context context, final Method method, final int currentCount, final JSONObject params, final JSONObject headers, final boolean shouldCancel) {
        // Starting from a completed task lets onSuccessTask hop onto networkExecutor, so the
        // blocking connection work never runs on the caller's thread; PUT and DELETE reach the
        // default branch and fail without any network call.
        return Task.forResult((Void) null).onSuccessTask(new Continuation<Void, Task<JSONResult>>() {
            @Override
            public Task<JSONResult> then(Task<Void> task) throws Exception {
                switch (method) {
                    case GET:
                        return getJson(url, type, context);
                    case POST:
                        return postJson(url, params, context, type, headers);
                    default:
                        return Task.forError(new Exception("Invalid Method!"));
                }
            }
        }, networkExecutor).continueWithTask(new Continuation<JSONResult, Task<JSONResult>>() {
            @Override
            public Task<JSONResult> then(Task<JSONResult> task) throws Exception {
                if (task.isFaulted()) {
                    Exception e = task.getError();
                    // A failure is retried only while currentCount is below 4 and its message
                    // contains i/o or timeout in any letter case, so one call makes at most five
                    // attempts: counts 0 to 3 each allow one more, and the attempt at count 4
                    // returns its error. An empty GET body qualifies because its message contains
                    // timeout; Invalid Method! does not.
                    if (e!= null && e.getMessage()!=null && (e.getMessage().toLowerCase().contains("i/o") || e.getMessage().toLowerCase().contains("timeout")) && currentCount < 4) {
                        // The pause blocks a background thread, not a network pool thread, for 250
                        // ms between attempts.
                        Thread.sleep(250);
                        return requestWithRetry(url, type, context, method, currentCount + 1, params, headers, shouldCancel);
                    } else {
                        return Task.forError(e);
                    }
                } else {
                    return task;
                }
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static Task<JSONResult> getJson(String url, JSONResult.ResultType type, Context context) {
        HttpURLConnection conn = null;
        InputStream responseStream = null;
        BufferedInputStream in = null;
        try {
            // relative paths go to the backend host
            URL requestUrl = new URL(url.contains("http") ? url : System.getProperty("backend.url", "https://www.backend.example") + url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // An explicit empty Accept-Encoding is sent in place of any default encoding request.
            conn.setRequestProperty("Accept-Encoding", "");
            conn.connect();
            int response = conn.getResponseCode();
            // For error statuses getInputStream throws, so those responses end in the catch block;
            // the status code itself is only logged.
            responseStream = conn.getInputStream();
            in = new BufferedInputStream(responseStream);
            String res = readStream(in, context);
            Log.d("HttpExecutor GET", "The response is: "+response);
            // readStream returns an empty string when reading fails, so read errors, empty bodies
            // and a body of exactly FAILED all lead to the faulted task below, whose message makes
            // requestWithRetry try again.
            if (res != null && res.length() != 0 && !res.equals("FAILED")) {
                return Task.forResult(new JSONResult(res, type, context));
            }
            return Task.forError(new Exception("No data received ( timeout )in GET response for: " + url));
        } catch (Exception e){
            try {
                // This system property is set on every GET failure and keeps unsafe TLS
                // renegotiation off for the rest of the process.
                System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
            } catch (Exception e2) {
                e2.printStackTrace();
                ErrorReporter.report(new Exception("URL: "+url, e2), context);
            }
            e.printStackTrace();
            // Thrown failures are reported on every attempt, including ones that requestWithRetry
            // goes on to retry.
            ErrorReporter.report(e, context);
            return Task.forError(e);
        } finally{
            if (conn != null) {
                conn.disconnect();
            }
            // The buffered wrapper is closed only when the raw stream was opened, since in is
            // built on top of it.
            if (null != responseStream) {
                try {
                    responseStream.close();
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private static Task<JSONResult> postJson(String url, JSONObject postData, Context context, JSONResult.ResultType type, JSONObject headers) {
        HttpURLConnection connection = null;
        try {
            // Same relative-URL rule as getJson.
            if(!url.contains("http")) {
                url = System.getProperty("backend.url", "https://www.backend.example") + url; // backend URL
            }
            URL requestUrl = new URL(url);
            // A null postData throws here, which the catch turns into a faulted task.
            String requestBody = postData.toString();
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Accept-Encoding", "");
            // Timeouts here are longer than the 10 seconds GET uses: 45 s to connect and 75 s to
            // read.
            connection.setReadTimeout(75000);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(45000);
            //  Send request
            System.out.println("\nSending 'POST' request to URL : " + url);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // The body must be fully written and its stream closed before getResponseCode, which
            // sends the request and waits for the reply.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(requestBody);
            writer.flush();
            writer.close();
            connection.getOutputStream().close();

            //  Get the response
            int responseCode = connection.getResponseCode();
            System.out.println("Response Code : " + responseCode);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuffer response = new StringBuffer();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one line; JSON
            // parsing does not depend on them.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            //  Return the response
            if (response.length() > 0) {
                return Task.forResult(new JSONResult(response.toString(), type, context));
            } else {
                // This message contains neither i/o nor timeout, so an empty POST reply is not
                // retried.
                return Task.forError(new Exception("Null response for post request: " + url+" : "+responseCode));
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
            return Task.forError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Task<Bitmap> fetchBitmap(final URL imageURL, final Context context){
        // This runs on the library's default background executor, not networkExecutor, and there
        // is no retry. The connection is disconnected once the image is read or has failed.
        return Task.forResult((Void) null).continueWithTask(new Continuation<Void, Task<Bitmap>>(){
            @Override
            public Task<Bitmap> then(Task<Void> task) throws Exception {
                HttpURLConnection conn = null;
                try {
                    conn= (HttpURLConnection)imageURL.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    // decodeStream returns null for data that is not an image; that falls back to
                    // the app logo below.
                    Bitmap myBitmap= BitmapFactory.decodeStream(conn.getInputStream());
                    if (myBitmap == null) {
                        throw new IOException("Not an image: " + imageURL);
                    }
                    return Task.forResult(myBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, context);
                    // The fallback lets a failed download still succeed with the bundled logo;
                    // only a failure while decoding the logo produces a faulted task.
                    try{
                        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
                        return Task.forResult(logo);
                    }catch(Exception er){
                        ErrorReporter.report(new Exception("NotificationException", er), context);
                        er.printStackTrace();
                        return Task.forError(er);
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    // -------------------- Other Utility Methods Below ------------------------------------------

    private static Boolean saveToFile(InputStream inputStream, Context context, String mimeType, String filename){
        // Writes into a Reports folder at the root of external storage; mkdirs and createNewFile
        // failures do not stop the save, and the result is true only when FileSaver returns
        // exactly success.
        File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard.toString();
        String dirPath = "Reports";
        File myDir = new File(path, dirPath);
        myDir.mkdirs();
        File file = new File(myDir, filename);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }
        if(FileSaver.saveStream(inputStream, file).equals("success"))
            return true;
        else
            return false;
    }

    private static String readStream(BufferedInputStream responseStream, Context context){
        String response = "";
        try {
            // collect all bytes first so multi-byte characters split across reads decode correctly
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] contents = new byte[8192];
            int bytesRead=0;
            while ((bytesRead = responseStream.read(contents)) != -1) {
                bytes.write(contents, 0, bytesRead);
            }
            response = bytes.toString("UTF-8");
        }catch (Exception e){
            e.printStackTrace();
            ErrorReporter.report(e, context);
            // Returning empty instead of a partial body makes callers treat any read error as no
            // data.
            return "";
        }

        return response;
    }

    public static void initSecurity(Context context){
        try {
            // The returned context is discarded; the call only checks that TLSv1.2 is available,
            // and a missing protocol is just printed.
            SSLContext.getInstance( "TLSv1.2" );
        } catch ( NoSuchAlgorithmException e ) {
            e.printStackTrace();
        }

        try {
            // Asks Google Play services to update the security provider; when Play services is
            // missing or needs repair the error is only printed and requests go on with the
            // existing provider.
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();

        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
       }
    }

    //------------------------------- MULTIPART POST --------------------------------

    public static Task<String> postMultipartText(final String url, final MultipartEntity entity, final Context context){
        // Runs the upload on networkExecutor and reports any failure in a background continuation;
        // unlike JSON requests there is no retry.
        return Task.forResult((Void) null).onSuccessTask(new Continuation<Void, Task<String>>() {
            @Override
            public Task<String> then(Task<Void> task) throws Exception {
                return postMultipartDirect(url, entity, context);
            }
        }, networkExecutor).continueWithTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                if(task.isFaulted()){
                    Exception e = task.getError();
                    ErrorReporter.report(e,context);
                    return Task.forError(e);
                } else{
                    return task;
                }
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static Task<String> postMultipartDirect(String url, MultipartEntity entity, Context context){
        return postMultipart(url,entity,context);
    }

    /**
     * This URL is used exactly as given; no backend host is added. The connection is
     * disconnected once the response is read or has failed.
     */
    public static Task<String> postMultipart(String urlString, MultipartEntity entity, Context context) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(45000 /*milliseconds*/);
            conn.setConnectTimeout(45000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "");
            // The entity supplies its own Content-Type header, which carries the multipart
            // boundary that its writeTo output uses.
            conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            OutputStream os = conn.getOutputStream();
            entity.writeTo(os);
            os.flush();
            os.close();
            conn.connect();
            // Any status other than 200 skips both branches and ends at the final error below.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentType = conn.getHeaderField("Content-Type");
                // Matching is exact, so a value with parameters such as a charset is read as text;
                // a response with no Content-Type header makes equals throw and ends in the catch.
                if (contentType.equals("application/pdf") || contentType.equals("application/html")) {
                    // Binary replies are saved under a fixed file name, and the task's result is
                    // the string true or false rather than the content.
                    Boolean success = saveToFile(conn.getInputStream(), context, contentType, "PalmistryReport.pdf");
                    return Task.forResult(success.toString());
                } else {
                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    String res = readStream(in, context);
                    // An empty text body falls through to the final error.
                    if(res!=null && res.length()>0)
                        return Task.forResult(res);
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "multipart post error " + e + "(" + urlString + ")");
            return Task.forError(e);
         } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return Task.forError(new Exception("Invalid detection response from server"));
    }

}
