/*
 * Holds one tag's usage record: a hit count, a date, the tag text and the set of sources that
 * recorded it. TagCache keeps these as map values and in a priority queue ordered by count, then
 * date. toString renders the record as JSON, and equals and hashCode compare all four fields.
 */
package com.evnoro.news.tagging;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class TagAttributes implements Serializable {
        /**
         * Mutable. TagCache raises it in place, so it takes the record out of its queue before the
         * change and puts it back after.
         */
        public Integer count;
        public final Date date;
        public final String tag;
        public Set<String> types;

        /**
         * Starts the types set with just the first source; later sources are added to the same
         * set.
         */
        public TagAttributes(Integer count, Date date, String tag, String type) {
            this.count = count;
            this.date = date;
            this.tag = tag;
            this.types = new HashSet<>();
            this.types.add(type);
        }

        @Override
        public String toString() {
            JSONObject result = new JSONObject();
            try {
                result.put("count", count);
                result.put("date", date);
                result.put("tag", tag);
                result.put("types", new JSONArray(types));

            } catch (JSONException e) {
                // On a JSONException, the fields put so far are still returned as JSON.
                e.printStackTrace();
            }
            return result.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TagAttributes that = (TagAttributes) o;

            if (count != null ? !count.equals(that.count) : that.count != null) return false;
            if (date != null ? !date.equals(that.date) : that.date != null) return false;
            if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
            return types != null ? types.equals(that.types) : that.types == null;

        }

        @Override
        public int hashCode() {
            // Combines all four field hashes with factor 31, matching equals. For example, count 1
            // with the other fields null gives ((1*31)*31)*31 = 29791.
            int result = count != null ? count.hashCode() : 0;
            result = 31 * result + (date != null ? date.hashCode() : 0);
            result = 31 * result + (tag != null ? tag.hashCode() : 0);
            result = 31 * result + (types != null ? types.hashCode() : 0);
            return result;
        }
    }
