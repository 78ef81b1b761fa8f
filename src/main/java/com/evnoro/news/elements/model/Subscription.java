/*
 * Plain holder of a subscribed category's id, name, sub-categories kept as a raw JSON array, level
 * and colour, all set at once by the constructor.
 */
package com.evnoro.news.elements.model;

import org.json.JSONArray;

/** A news category the user subscribed to. */
public class Subscription {
    public int id;
    public String name;
    public JSONArray subCategories;
    public int level;
    public String color;

    public Subscription(int id, String name, JSONArray subCategories, int level, String color) {
        this.id = id;
        this.name = name;
        this.subCategories = subCategories;
        this.level = level;
        this.color = color;
    }
}
