package com.evnoro.news.elements.model;

/** An article the user liked, as listed in the profile. */
public class LikedArticle {
    /**
     * Plain holder with public fields. Each field starts null until set.
     */
    public String id;
    public String title;
    public String imageUrl;
    public String time;
    public String siteName;
    public String url;
    public String publisher;
}
