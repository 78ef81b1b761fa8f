/*
 * Static helpers used across the app: date parsing and relative ages for articles, sharing,
 * liking, theming, JSON conversion, user registration, placeholder images, Base64 object
 * serialization, background alarms and read-article tracking. Likes are kept in SharedPreferences
 * under a key built from HomeActivity.userId, which addUserWithAuth overwrites when the server
 * returns a user id, so likes saved before and after that point sit under different keys.
 * toggleLike reads the stored likes through getLikedArticles, flips the article's presence,
 * redraws the icon with setLikeIcon and posts the change to the server. Read articles live in the
 * shared readArticleIds queue, which loadReadArticles fills once from the READ_ARTICLES
 * preference, markArticleRead appends to and persists, and isArticleRead queries.
 */
package com.evnoro.news.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.evnoro.news.HomeActivity;
import com.evnoro.news.LoginActivity;
import com.evnoro.news.R;
import com.evnoro.news.alarms.ContentAlarm;
import com.evnoro.news.alarms.HoroscopeAlarm;
import com.evnoro.news.elements.LimitedSizeQueue;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.http.JSONResult;
import com.evnoro.news.tagging.TagCache;
import com.evnoro.news.widgets.RemoteImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

/**
 * Common functionality shared by different classes, kept in one place so changes cascade through the whole app.
 */
public class DailyUtils {

    /**
     * Shared by every parseDate call, and so by timeAgo; it is set once in the static initializer
     * below and not replaced afterwards.
     */
    private static SimpleDateFormat dateFormat;

    static{
        // Format used to parse the article date metadata.
        try {
            // The X letter makes the parser read an ISO 8601 zone suffix such as Z or +02:00 from
            // the text itself. If the platform rejects X, SimpleDateFormat throws
            // IllegalArgumentException and the catch builds a pattern without a zone.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        }
        catch (Exception e)
        {
            // Without a zone in the pattern, parse ignores any text after the milliseconds, and
            // the next line makes the time read as UTC instead of the device's zone.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the text doesn't match the pattern, after reporting the ParseException, so
     * callers such as timeAgo must cope with null. Only ParseException is caught; other exceptions
     * from parse reach the caller.
     */
    public static Date parseDate(String dateStr, Context context)
    {
        Date d = null;
        try
        {
            d = dateFormat.parse(dateStr);
        }
        catch (ParseException e)
        {
            ErrorReporter.report(e, context);
        }
        return d;
    }
    /**
     * Prefix of the likes key; HomeActivity.userId is appended at each use, so a userId assigned
     * later (for example by addUserWithAuth) keys that user's own likes.
     */
    public static final String userLikesPrefKey = "USER_LIKES_";

    /**
     * Reads the likes stored for the current HomeActivity.userId as a JSON array of article ids. A
     * missing key yields an empty array, never null; stored text that isn't a valid JSON array
     * throws JSONException.
     */
    public static JSONArray getLikedArticles(SharedPreferences pref) throws JSONException
    {
        String userLikes = pref.getString(userLikesPrefKey + HomeActivity.userId, null);
        if (userLikes != null)
        {
            return new JSONArray(userLikes);
        }
        return new JSONArray();
    }

    /**
     * Shares an article
     */
    public static void shareArticle(String title, String url, Context context)
    {
        // A null image makes shareArticleWithImage build a text-only share intent.
        shareArticleWithImage(title, null, url, context);
    }

    /**
     * Shares an article
     */
    public static void shareArticleWithImage(String title, RemoteImageView articleImage, String url, Context context)
    {
        try
        {
            // The localized prefix and a space go in front of the title, so the shared text reads
            // as the prefix, a space, then the title.
            title = (context.getResources().getString(R.string.share_prefix) + " ").concat(title);
            String shareLink = "http://www.newsportal.example/newsArticle?id=";
            // Without an image, url is appended to the link prefix as the id query value; with an
            // image, url is passed to ShareHelper unchanged and the link prefix is not used here.
            Intent shareIntent = (articleImage == null) ? ShareHelper.createShareIntent(title, shareLink.concat(url), context) : ShareHelper.createShareIntentWithImage(title, url, articleImage, context);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_title_summary)));
            // Recorded once the chooser has been started, before the user picks a target; any
            // exception before this point skips the record and is only reported.
            ShareHelper.recordShare(url, context);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, context);
            e.printStackTrace();
        }
    }

    /**
     * Likes or unlikes an article and sets the icon according to whether the article had been liked or not
     */
    public static void toggleLike(String articleId, View view, List<String> articleTags, SharedPreferences pref, Context context)
    {
        // Read once here; it is sent to the server, and the storage key ends with it too.
        long userId = HomeActivity.userId;

        // create JSONObject to send to server
        JSONObject likeUpdateInput = new JSONObject();
        SharedPreferences.Editor editor = pref.edit();

        // With no authType in preferences the user is sent to sign in; otherwise the article id is
        // added if absent and removed if present, and the new list is committed under the likes
        // key for userId. When likes were already stored, the request body also carries a remove
        // flag for the change. For example, stored likes [a, b] with articleId b leave [a] and
        // send remove true, while articleId c gives [a, b, c] with remove false.
        try
        {
            // A failure to fill the body is reported but does not stop the toggle; the request is
            // still sent with whatever fields were set.
            try
            {
                likeUpdateInput.put("user_id", userId);
                likeUpdateInput.put("article_id", articleId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ErrorReporter.report(e, context);
            }

            //Show the sign in screen and message if the user isn't signed in; the like is not stored locally
            if (pref.getString("authType", null) == null)
            {
                Intent loginintent = new Intent(context, LoginActivity.class);
                context.startActivity(loginintent);
                Toast.makeText(context, context.getResources().getString(R.string.sign_in_like_msg), Toast.LENGTH_SHORT).show();
                // For a signed-out user the request carries only user_id and article_id, and the
                // method returns before any icon or preference change.
                HttpTasksExecutor.request("/likes/update/article", JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, likeUpdateInput);
                return;
            }
            JSONArray userLikes = getLikedArticles(pref);

            if (userLikes == null)
            {
                userLikes = new JSONArray();
            }

            // Defaults to light, the same default applyTheme uses, so setLikeIcon picks the icon
            // variant matching the active style.
            String userTheme = pref.getString("CurrentTheme", "light");

            if(userLikes.length() == 0)
            {
                userLikes = userLikes.put(articleId);
                // Tags are recorded in the like cache only when a view is supplied, so calls
                // without a view change the stored likes but not TagCache.
                if (view != null)
                {
                    // add to like cache
                    TagCache.recordTags(pref, articleId, articleTags, "like", context);
                    setLikeIcon(view, true, userTheme, context);
                }
            }
            else
            {
                // contains and remove(Object) work on this list copy; remove drops the first equal
                // entry, and the array is rebuilt from the list afterwards.
                List<String> userLikesList = DailyUtils.toStringList(userLikes);
                if (userLikesList.contains(articleId))
                {
                    //Remove the like
                    userLikesList.remove(articleId);
                    if (view != null)
                    {
                        setLikeIcon(view, false, userTheme, context);
                    }
                    userLikes = new JSONArray(userLikesList);
                    likeUpdateInput.put("remove", true);
                }
                else
                {
                    //Add the like
                    userLikes.put(articleId);
                    likeUpdateInput.put("remove", false);
                    if (view != null)
                    {
                        TagCache.recordTags(pref, articleId, articleTags, "like", context);
                        setLikeIcon(view, true, userTheme, context);
                    }
                }
            }
            // Written under the userId read at the start, so the entry stays with the user the
            // request names even if HomeActivity.userId changes meanwhile. commit writes
            // synchronously on the calling thread.
            editor.putString(userLikesPrefKey + userId, userLikes.toString());
            editor.commit();

            //No need to wait for server call to return
            HttpTasksExecutor.request("/likes/update/article", JSONResult.ResultType.STRING, context, HttpTasksExecutor.Method.POST, likeUpdateInput);
        }
        catch (JSONException e)
        {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * A like always gets the filled icon; an unlike gets the dark outline on the light theme and
     * the plain outline for any other theme value.
     */
    public static void setLikeIcon(View view, boolean like, String userTheme, Context context)
    {
        if (like)
        {
            view.setBackground(context.getResources().getDrawable(R.drawable.ic_like));
        }
        else
        {
            if (userTheme.equals("light"))
            {
                view.setBackground(context.getResources().getDrawable(R.drawable.ic_like_off_dark));
            }
            else
            {
                view.setBackground(context.getResources().getDrawable(R.drawable.ic_like_off));
            }
        }
    }

    /**
     * Sets the theme of the app
     */
    public static void applyTheme(SharedPreferences pref, Activity c)
    {
        try
        {
            // Only the exact value light selects the light style; any other stored value selects
            // AppTheme_NoActionBar. setTheme affects only views inflated afterwards, so this must
            // run before the activity sets its content view.
            String userTheme = pref.getString("CurrentTheme", "light");
            if (userTheme.equals("light"))
            {
                c.setTheme(R.style.AppThemeLight_NoActionBar);
            }
            else
            {
                c.setTheme(R.style.AppTheme_NoActionBar);
            }
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, c);
            e.printStackTrace();
        }
    }

    /**
     * Reads the local asset and returns json
     */
    public static JSONObject readAssetJson(Context c, String assetFileName) throws IOException, JSONException {
        // The whole asset is read into a buffer sized by available() and decoded as UTF-8 before
        // parsing; the root must be a JSON object, otherwise JSONException is thrown.
        InputStream json = c.getAssets().open(assetFileName);
        byte[] buffer = new byte[json.available()];
        json.read(buffer);
        json.close();
        return new JSONObject(new String(buffer, "UTF-8"));
    }

    /**
     * Null gives an empty set; duplicate entries collapse and order is not kept. getString turns
     * non-string elements such as numbers into their text.
     */
    public static Set<String> toStringSet(JSONArray array) throws JSONException
    {
        Set<String> set = new HashSet<>();
        if (array != null)
        {
            for (int i=0; i<array.length(); i++)
            {
                set.add(array.getString(i));
            }
        }
        return set;
    }

    /**
     * Like toStringSet but keeps order and duplicates; null gives an empty list.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException
    {
        List<String> list = new ArrayList<>();
        if (array != null)
        {
            for (int i=0; i<array.length(); i++)
            {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Every element must be a JSON object; otherwise getJSONObject throws JSONException and
     * nothing is returned.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        if (array != null)
        {
            for (int i=0; i<array.length(); i++)
            {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    /**
     * Change the string of the signInButton
     */
    public static void setSignInButtonText(SignInButton signInButton, String buttonText)
    {
        // Only the first TextView child is changed, since the loop returns as soon as it finds
        // one; a button with no TextView child is left untouched.
        for (int i = 0; i < signInButton.getChildCount(); i++)
        {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView)
            {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                tv.setTextSize(15f);
                // The cast needs FrameLayout params on the text view. The params are set back
                // unchanged, which makes the view request a new layout; the 23 of right padding is
                // in pixels, not dp.
                FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)tv.getLayoutParams();
                tv.setPadding(0, 0, 23, 0);
                tv.setLayoutParams(params);
                return;
            }
        }
    }

    // helper function to determine time ago that a news article has been posted.
    public static String timeAgo(String articleDate, Context context, boolean allowNow, int articlesLoadedDuringSession)
    {
        // Buckets the age of articleDate: under an hour as minutes, under a day as whole hours,
        // otherwise whole days, all truncated. For example 59 minutes gives 59m, 150 minutes gives
        // 2h and 3000 minutes gives 2d. When allowNow is set and fewer than 25 articles were
        // loaded this session, ages from one hour up to just under six hours show the now string
        // instead.
        try
        {
            Date currTime = new Date();
            // parseDate returns null for text it cannot parse; the getTime call on it then throws,
            // and control moves to the catch.
            Date articleDateObj = parseDate(articleDate, context);
            long diff = currTime.getTime() - articleDateObj.getTime();
            if(diff > 0)
            {
                // The conversion truncates, so 119999 ms becomes 1 minute.
                long minDiff = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
                if(minDiff < 60)
                {
                    return minDiff + "m";
                }
                else if(minDiff <  24 * 60)
                {
                    if((minDiff < 6 * 60) && allowNow && (articlesLoadedDuringSession < 25))
                    {
                        return context.getString(R.string.now_str);
                    }
                    return minDiff / 60 + "h";
                }
                else
                {
                    return minDiff / (60 * 24) + "d";
                }
            }
            // articles dated in the future are shown as 15 minutes old
            return 15 + "m";
        }
        catch(Exception e)
        {
            ErrorReporter.report(e, context, false);
            e.printStackTrace();
        }
        // The fallback is a whole number of hours from 0 to 14, chosen at random on each call.
        return (int) (Math.random() * 15) + "h";
    }

    public static Task<JSONObject> addUser(final Activity activity)
    {
        // Guest registration: no auth data, and -1 as the marker for no earlier guest id.
        return addUserWithAuth(activity, null, -1);
    }

    /**
     * Builds a user record with the device's country, language, ANDROID_ID and model plus
     * manufacturer, posts it to /users/addUser, and returns a task that completes with the
     * server's JSON object once its user_id has been stored. When authData is given the record is
     * marked as a signed-in user, and a prevGuestId other than -1 is sent as existing_user_id.
     */
    public static Task<JSONObject> addUserWithAuth(final Activity activity, JSONObject authData, long prevGuestId)
    {
        try
        {
            // The editor is final so the continuation can commit the new id after the request
            // finishes.
            final SharedPreferences.Editor editor = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            String country = ActivityHelper.getCountry(activity.getApplicationContext());
            String language = ActivityHelper.language;

            //Add device details
            String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String manufacturer = Build.MANUFACTURER;
            // Joins the model and maker with a space and a comma, so model M from maker K becomes
            // M ,K.
            String device_name = Build.MODEL + " ," + manufacturer;

            // Add user
            JSONObject addUserInput = new JSONObject();
            JSONObject userJSON = new JSONObject();
            // Countries are sent as a one-element array.
            userJSON.put("countries", new JSONArray(Arrays.asList(country)));
            userJSON.put("username", "default");
            userJSON.put("language", language);
            userJSON.put("device_id", android_id);
            userJSON.put("device_name", device_name);
            if (authData != null)
            {
                // auth_data is sent as the object's JSON text, not as a nested object.
                userJSON.put("auth_data", authData.toString());
                userJSON.put("signed_in_user", true);
                if(prevGuestId != -1)
                {
                    userJSON.put("existing_user_id", prevGuestId);
                }
            }
            addUserInput.put("user", userJSON);

            return HttpTasksExecutor.request("/users/addUser", JSONResult.ResultType.OBJECT, activity, HttpTasksExecutor.Method.POST, addUserInput, false).continueWithTask(new Continuation<JSONResult, Task<JSONObject>>()
            {
                @Override
                public Task<JSONObject> then(Task<JSONResult> task) throws Exception
                {
                    try
                    {
                        // A failed request shows a toast on the UI thread, since the continuation
                        // may run on another thread, and passes the original error on.
                        if (task.getError() != null)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(activity, activity.getString(R.string.unable_to_connect_net), Toast.LENGTH_SHORT).show();
                                }
                            });
                            ErrorReporter.report(task.getError(), activity);
                            task.getError().printStackTrace();
                            return Task.forError(task.getError());
                        }
                        else
                        {
                            JSONResult result = task.getResult();
                            // Only a response carrying user_id completes the task with a result;
                            // anything else falls through to the generic error below.
                            if ((result.jsonObject != null) && (result.jsonObject.has("user_id")) && (result.jsonObject.getString("user_id") != null))
                            {
                                // Updates the static id used app-wide, the likes key's too.
                                HomeActivity.userId = Long.parseLong(result.jsonObject.getString("user_id"));
                                // Stored as userID in the data preferences so the id outlives this
                                // session. A non-numeric id makes parseLong throw, and the catch
                                // turns that into the generic error.
                                editor.putLong("userID", HomeActivity.userId);
                                editor.commit();
                                System.out.println("POSTOutput: " + result.jsonObject.getString("user_id"));
                                return Task.forResult(result.jsonObject);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ErrorReporter.report(e, activity.getApplicationContext());
                    }
                    //Any other outcome is returned as an error.
                    return Task.forError(new Exception("UnhandledScenarioAddUser"));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorReporter.report(e, activity.getApplication());
            // Failures while building the request, such as a JSONException from put, return an
            // already failed task whose message includes authData's text.
            return Task.forError(new Exception("Failed to add user: " + authData));
        }
    }

    /**
     * Scales by display density and truncates, e.g. 10 dp at density 1.5 gives 15 px, and 3 dp at
     * 1.5 gives 4 px from 4.5.
     */
    public static int dpToPx(int dp, Resources r)
    {
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Returns a placeholder drawable
     */
    public static Drawable placeholderDrawable(String id, Context context)
    {
        try
        {
            // The same id always maps to the same one of placeholder_0 to placeholder_14: the
            // remainder lies between -14 and 14, and abs folds it into 0 to 14, e.g. a hash of -17
            // gives -2 and then 2.
            int placeholderIndex = Math.abs(id.hashCode() % 15);
            // getIdentifier returns 0 when no such drawable exists; getDrawable(0) then throws
            // NotFoundException, which leads to the fallback below.
            int resID = context.getResources().getIdentifier("placeholder_" + placeholderIndex, "drawable", context.getPackageName());
            try
            {
                return context.getResources().getDrawable(resID);
            }
            catch (Resources.NotFoundException e)
            {
                ErrorReporter.report(new Exception("DrawableExceptionDailyUtils", e), context);
                e.printStackTrace();
            }
        }
        catch (Exception e2)
        {
            ErrorReporter.report(e2, context);
            e2.printStackTrace();
        }
        // Reached when the lookup fails or id is null; the fallback icon is drawn at alpha 180 of
        // 255.
        Drawable currentImg = context.getResources().getDrawable(R.drawable.cast_ic_mini_controller_play);
        currentImg.setAlpha(180);
        return currentImg;
    }

    /** Serializes object to base 64 string **/
    public static String serialize(Object o) throws IOException {
        // The object and everything it references must be Serializable, or writeObject throws
        // NotSerializableException.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream so = new ObjectOutputStream(bo);
        so.writeObject(o);
        // flush pushes ObjectOutputStream's buffered bytes into bo before they are copied; without
        // it the encoded string could be cut short.
        so.flush();
        // Base64.DEFAULT inserts line breaks, which the DEFAULT decoding in deserialize accepts.
        String serializedObject = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
        so.close();
        bo.close();
        return serializedObject;
    }

    /**
     * Deserializes string to object. Must have object fields match those in serialize method
     */
    public static Object deserialize(String serialized) throws IOException, ClassNotFoundException {
        // The text must hold Java serialization output such as serialize produces, and the
        // object's class must exist in this app, otherwise ClassNotFoundException is thrown;
        // malformed Base64 makes decode throw IllegalArgumentException.
        byte[] data = Base64.decode(serialized, Base64.DEFAULT);
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        ObjectInputStream si = new ObjectInputStream(bi);
        Object obj = si.readObject();
        si.close();
        bi.close();
        return obj;
    }

    /**
     * Schedules horoscope data for retrieval everyday at a set time.
     */
    public static void scheduleHoroscopeAlarm(Context context, int hours, int minutes, boolean reboot)
    {
        // The target is today at hours:minutes, keeping the current seconds, and moves to tomorrow
        // if already past; e.g. at 20:00 a time of 7:30 schedules tomorrow 7:30, while 21:15
        // schedules today.
        Calendar current = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance ();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, HoroscopeAlarm.class);
        calendar.set (current.get(Calendar.YEAR),current.get(Calendar.MONTH),current.get(Calendar.DATE),hours,minutes);
        if (calendar.getTimeInMillis() < current.getTimeInMillis()) {
            //add a day
            calendar.add(Calendar.DATE, 1);
        }
        // Request code 666 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on each call,
        // so rescheduling replaces the previous horoscope alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 666, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Repeats once a day
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public static void cancelContentAlarm(Context context)
    {
        try
        {
            // Errors are reported rather than thrown, so callers need no handling of their own.
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 1000 is the one scheduleContentAlarm uses, so this PendingIntent is the
            // scheduled one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1000, new Intent(context, ContentAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(alarmIntent);
        }
        catch (Exception e) {
            ErrorReporter.report(e, context);
            e.printStackTrace();
        }
    }

    /**
     * Starts a content alarm to retrieve content at a regular interval
     */
    public static void scheduleContentAlarm(Context context, boolean reboot)
    {
        Calendar current = Calendar.getInstance();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ContentAlarm.class);
        // Uses the same request code and flag as cancelContentAlarm, so calling this again
        // replaces the schedule and moves the first run to 12 hours from now.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //First run after 12 hours, then repeats every 12 hours
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, current.getTimeInMillis() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
    }

    public static void hideKeyboard(Activity activity)
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // A fresh View serves only as something to take a window token from; a view not
            // attached to a window gives a null token.
            if (view == null)
            {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            ErrorReporter.report(new Exception("HideKeyboardException", e), activity);
            e.printStackTrace();
        }
    }


    /**
     * List of read articles
     */
    public static LimitedSizeQueue<Long> readArticleIds = new LimitedSizeQueue<Long>(300);

    /**
     * Fills readArticleIds on a new thread, and only while the queue is empty, so calls after a
     * load do nothing. Ids pass through a set first, so duplicates collapse and their stored order
     * is lost; entries that aren't numbers are reported and skipped while the rest still load.
     */
    public static void loadReadArticles(final SharedPreferences preferences, final Context c)
    {
        try
        {
            //Run on background thread to make sure we don't jam up the main thread
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run()
                {
                    try
                    {
                        if(readArticleIds.size() == 0)
                        {
                            String readArticleIdsJsonStr = preferences.getString("READ_ARTICLES", null);
                            if (readArticleIdsJsonStr != null)
                            {
                                // markArticleRead saves the ids as JSON numbers; getString in
                                // toStringSet turns them back into text for parseLong.
                                JSONArray readArticleIdsJson = new JSONArray(readArticleIdsJsonStr);
                                Set<String> storedIds = DailyUtils.toStringSet(readArticleIdsJson);
                                for (String articleIdStr : storedIds)
                                {
                                    try
                                    {
                                        Long articleId = Long.parseLong(articleIdStr);
                                        readArticleIds.add(articleId);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        ErrorReporter.report(e, c);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorReporter.report(e, c);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, c);
            e.printStackTrace();
        }
    }

    /**
     * Sets article as read
     */
    public static void markArticleRead(final Article article, final SharedPreferences preferences, final Context c)
    {
        try
        {
            //Run on background thread to make sure we don't jam up the main thread
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A non-numeric article id throws here and is only reported, so nothing is
                        // recorded.
                        Long articleId = Long.parseLong(article.id);
                        // The queue is shared across threads, so the check, add and save hold
                        // its lock.
                        synchronized (readArticleIds)
                        {
                            if(!readArticleIds.contains(articleId))
                            {
                                readArticleIds.add(articleId);
                                // The whole queue is saved each time, so the preference mirrors
                                // the queue's current contents rather than only the new id.
                                JSONArray readArticleIdsJson = new JSONArray(readArticleIds);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("READ_ARTICLES", readArticleIdsJson.toString());
                                editor.commit();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorReporter.report(e, c);
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e, c);
            e.printStackTrace();
        }
    }

    /**
     * Checks the in-memory queue only and never reads preferences, so ids saved earlier count only
     * once loadReadArticles has run and finished.
     */
    public static boolean isArticleRead(Long articleId)
    {
        return readArticleIds.contains(articleId);
    }
}
