package com.evnoro.news.elements.model;

import org.json.JSONObject;

import java.util.ArrayList;

/** A news article as the backend sends it. */
public class Article {
    public String id;
    public String title;
    public String summary;
    public String content;
    public String url;
    public String imageUrl;
    public String videoUrl;
    public String category;
    public String publisher;
    public String site;
    public String siteName;
    public String author;
    public String time;
    /**
     * Starts empty rather than null, so code can add tags at once. The other object fields start
     * null.
     */
    public ArrayList<String> tags = new ArrayList<>();
    public int score;
    public boolean featured;
    public int rank;
    // place of the article in its list
    public int index;
    public int position;
    public long stableId;
    public JSONObject metadata;
}
