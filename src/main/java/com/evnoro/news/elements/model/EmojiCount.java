package com.evnoro.news.elements.model;

/** How often one emoji (named by its drawable) was used on an article. */
public class EmojiCount {
    public String name;
    public int count;

    public EmojiCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    @Override
    public String toString() {
        // One use of emoji x gives "x:1".
        return name + ":" + count;
    }
}
