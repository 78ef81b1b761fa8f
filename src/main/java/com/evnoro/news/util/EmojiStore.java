package com.evnoro.news.util;

import android.content.Context;

import com.evnoro.news.elements.model.EmojiCount;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji reactions per article. Nothing is stored yet, and every article has no reactions.
 */
public class EmojiStore {

    /** The reactions of an article, oldest first. */
    public static List<EmojiCount> getEmojis(long articleId, Context context) {
        return new ArrayList<>();
    }

    /** Records one reaction, named by the emoji's drawable entry name. */
    public static void addEmoji(long articleId, String name, boolean fromServer, Context context) {
    }

    /** Keeps the reaction counts the feed sent with an article. */
    public static void storeMetadata(JSONObject metadata, long articleId, Context context) {
    }

    /** The ids of the articles currently shown in the feed. */
    public static void storeArticleIds(List<Long> articleIds, Context context) {
    }
}
