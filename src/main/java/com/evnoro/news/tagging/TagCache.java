package com.evnoro.news.tagging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.http.JSONResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCache {

    private static String tagsMapKey = "TAGS_MAP_KEY";
    private static Map<String, TagAttributes> tagMap;
    private static PriorityBlockingQueue<TagAttributes> tagQueue;

    private static Set<String> inProgress = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Resets both the tag map and the queue.
     */
    static void resetAll() {
        resetState();
    }

    /**
     * Recreates the queue. Doesn't reset tagMap.
     */
    static void resetQueue() {
        createQueue();
    }

    /**
     * Updates counts for tags by adding new tags to the queue and cache and incrementing the counts for tags already in
     * the queue and cache. This method also uploads tags to the backend based on the following criteria:
     * 1. A tag new to the cache is uploaded unless the source is "view".
     * 2. An existing tag whose count reaches 2 is uploaded when the source or its recorded types include "like" or "share".
     * 3. An existing tag whose count reaches 3 is uploaded when its recorded types include neither "like" nor "share".
     * @param preferences -- SharedPreferences: For initialization. Tags persisted by Cache. States preserved between restarts.
     * @param key -- String Identifies the caller; each key is processed only once.
     * @param newTags -- List<String> List of new tags relevant to the tag category.
     * @param source -- String raw String key of who called this method
     * @param errorReportContext -- Context Application Context for error reporting
     */
    public static void recordTags(final SharedPreferences preferences, final String key, final List<String> newTags,
                                  final String source, final Context errorReportContext){
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (newTags == null || newTags.size() == 0 || TextUtils.isEmpty(source) || preferences == null) {
                            return;
                        }
                        // Each key is handled once per process; the key is never removed, so a
                        // repeated key is ignored until restart. The check and add are one step.
                        if(!inProgress.add(key)){
                            return;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                        }
                        // All map and queue access happens under the class lock, so concurrent
                        // calls from separate threads update the cache one at a time.
                        synchronized (TagCache.class) {
                            // Lazy load: the first call restores the map saved for the current
                            // user, or starts empty when nothing is stored or it can't be read.
                            if (tagMap == null) {
                                String tagsString = preferences.getString(tagsMapKey + HomeActivity.userId, null);
                                if (TextUtils.isEmpty(tagsString)) {
                                    resetAll();
                                } else {
                                    try {
                                        tagMap = (Map<String, TagAttributes>) DailyUtils.deserialize(tagsString);
                                        // The queue is not serialized, so it is rebuilt from the
                                        // restored map's values.
                                        TagCache.resetQueue();
                                        loadTags(tagMap);
                                    } catch (Exception e) {
                                        resetAll();
                                        ErrorReporter.report(e, errorReportContext);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            List<String> tagsToBeUploaded = new ArrayList<>();
                            for (String tagWithQuotes : newTags) {
                                String tag = tagWithQuotes.replace("\"", "");
                                // Quotes are stripped first; tags shorter than 5 characters or
                                // mentioning "getty" or "image" are skipped.
                                if (tag.length() < 5 || tag.contains("getty") || tag.contains("image")) continue;

                        /* begin: updating the tagMap */
                                if (tagMap.containsKey(tag)) {      // tag already in the cache
                                    TagAttributes prevAttributes = tagMap.get(tag);
                                    // Taken out of the queue while it changes, and put back after,
                                    // so the queue orders it by its new count.
                                    tagQueue.remove(prevAttributes);
                                    prevAttributes.count += 1;

                                    // Uploads at count 2 when this source or an earlier one was a
                                    // like or share; otherwise falls through to the count-3 check
                                    // below.
                                    if (!source.equals("share") && !source.equals("like") &&
                                            !tagMap.get(tag).types.contains("like") && !tagMap.get(tag).types.contains("share")
                                            || tagMap.get(tag).count != 2) {
                                        // Plain interest (no like or share yet recorded) is
                                        // uploaded once, when the count reaches exactly 3.
                                        if (tagMap.get(tag).count == 3 && !tagMap.get(tag).types.contains("like") &&
                                                !tagMap.get(tag).types.contains("share")) {
                                            tagsToBeUploaded.add(tag);
                                        }
                                    } else {
                                        tagsToBeUploaded.add(tag);
                                    }
                                    // Source is recorded after the checks, so a like arriving now
                                    // counts toward this decision through the source test, not the
                                    // types set.
                                    tagMap.get(tag).types.add(source);
                                    tagQueue.add(prevAttributes);

                                } else {    // tag not seen before
                                    // Caps the cache at 250 tags by evicting the queue head, the
                                    // lowest count (newest date on ties), before inserting.
                                    if (tagQueue.size() == 250) {
                                        TagAttributes evicted = tagQueue.remove();
                                        tagMap.remove(evicted.tag);
                                    }
                                    // get current "rounded" date
                                    Date date = new Date();
                                    // Truncates to midnight local time so tags first seen on the
                                    // same day share a date for queue ordering.
                                    date.setHours(0);
                                    date.setMinutes(0);
                                    date.setSeconds(0);

                                    // add new tag
                                    TagAttributes tagAttributes = new TagAttributes(1, date, tag, source);

                                    tagMap.put(tag, tagAttributes);
                                    tagQueue.add(tagAttributes);

                                    // A new tag is uploaded right away for any source other than
                                    // "view".
                                    if (!"view".equals(source)) tagsToBeUploaded.add(tag);
                                }
                        /* end: updating the cached tag map */
                            }
                            if (tagsToBeUploaded.size() > 0) {
                                uploadTags(tagsToBeUploaded, errorReportContext);
                            }
                            // The whole map is written back after every call, keyed by user id, so
                            // state survives restarts.
                            final SharedPreferences.Editor editor = preferences.edit();
                            try {
                                editor.putString(tagsMapKey + HomeActivity.userId,
                                        DailyUtils.serialize(tagMap));
                                editor.commit();
                            } catch (IOException e) {
                                ErrorReporter.report(e, errorReportContext);
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ).start();
    }



    /**
     * Posts the given tags for the current user to the backend.
     */
    private static void uploadTags(List<String> tagsToBeUploaded, final Context errorReportContext) {
        JSONObject postData = new JSONObject();
        try {
                postData.put("user_id", HomeActivity.userId);
                postData.put("tags", new JSONArray(tagsToBeUploaded));

            HttpTasksExecutor.request("/tags/user/add", JSONResult.ResultType.STRING, errorReportContext,
                    HttpTasksExecutor.Method.POST, postData, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a PriorityBlockingQueue using an internal comparator. Resets TagCache.tagQueue.
     */
    private static void createQueue() {
         // Queue head is the lowest-count tag; among equal counts the newer date comes first, so
         // newer low-count tags are evicted earlier.
         tagQueue = new PriorityBlockingQueue<>(250, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTags((TagAttributes)lhs, (TagAttributes)rhs);
            }

            public int compareTags(TagAttributes lhs, TagAttributes rhs) {
                // Integer objects compared by value; equal counts go by date.
                if (lhs.count.equals(rhs.count)) {
                    return (lhs.date.compareTo(rhs.date)) * -1;
                } else {
                    return lhs.count.compareTo(rhs.count);
                }
            }
        });
    }

    private static void loadTags(Map<String, TagAttributes> m) {
        tagQueue.addAll(m.values());
    }

    private static void resetState() {
        // starts over with an empty cache, e.g. when the stored data can't be read
        createQueue();
        tagMap = new HashMap<>();
    }
}
