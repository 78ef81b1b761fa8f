package com.evnoro.news.elements.model;

/** A news category offered in the topic grid (name in lower case). */
public class Topic {
    public String name;

    public Topic(String name) {
        // Stored as given. Nothing here converts the name to lower case.
        this.name = name;
    }
}
