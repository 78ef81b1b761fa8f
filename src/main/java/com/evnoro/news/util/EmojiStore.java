package com.evnoro.news.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnoro.news.elements.model.EmojiCount;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The emoji reactions per article, kept on the device in prefs "data" as {drawable entry name:
 * count}: the user's own under "EMOJIS_<articleId>", in the order the emojis were first used, and
 * the counts the feed sent under "EMOJIS_FEED_<articleId>".
 */
public class EmojiStore {

    /** The reactions of an article, the feed's counts with the user's own added, oldest first. */
    public static List<EmojiCount> getEmojis(long articleId, Context context) {
        List<EmojiCount> emojis = new ArrayList<>();
        // An absent or unreadable entry loads as an empty object, so a missing article gives an
        // empty list.
        JSONObject counts = load("EMOJIS_FEED_" + articleId, context);
        JSONObject own = load("EMOJIS_" + articleId, context);
        try {
            Iterator<String> names = own.keys();
            while (names.hasNext()) {
                String name = names.next();
                // optInt gives 0 for a missing name, so an emoji only the user used starts at its
                // own count.
                counts.put(name, counts.optInt(name) + own.optInt(name));
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
        Iterator<String> names = counts.keys();
        while (names.hasNext()) {
            String name = names.next();
            emojis.add(new EmojiCount(name, counts.optInt(name)));
        }
        return emojis;
    }

    /** Records one reaction, named by the emoji's drawable entry name. */
    public static void addEmoji(long articleId, String name, boolean fromServer, Context context) {
        try {
            JSONObject counts = load("EMOJIS_" + articleId, context);
            // Only the user's own counts are changed here. The feed's stay as sent.
            counts.put(name, counts.optInt(name) + 1);
            // commit writes at once, so a getEmojis call right after sees the new reaction.
            prefs(context).edit().putString("EMOJIS_" + articleId, counts.toString()).commit();
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /** Keeps the reaction counts the feed sent with an article, in place of the last ones. */
    public static void storeMetadata(JSONObject metadata, long articleId, Context context) {
        // The feed's object replaces the old one whole. A name it leaves out drops to the user's
        // own count.
        prefs(context).edit().putString("EMOJIS_FEED_" + articleId, metadata.toString()).commit();
    }

    /** The ids of the articles currently shown in the feed; the reactions need no pruning by them. */
    public static void storeArticleIds(List<Long> articleIds, Context context) {
    }

    private static JSONObject load(String key, Context context) {
        try {
            // Unparsable stored text is reported and read as empty, so those counts start again
            // from zero.
            return new JSONObject(prefs(context).getString(key, "{}"));
        } catch (Exception e) {
            ErrorReporter.report(e, context);
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
