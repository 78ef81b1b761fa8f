/*
 * Parses a response body into the one form the caller asked for: ARRAY fills jsonArray, OBJECT
 * fills jsonObject and STRING keeps the body in rawText, leaving the other fields null.
 */
package com.evnoro.news.http;

import android.content.Context;

import com.evnoro.news.util.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper object around a JSON response.
 */
public class JSONResult {
    public enum ResultType {
        ARRAY, OBJECT, STRING;
    }

    public final ResultType resultType;
    public JSONObject jsonObject;
    public JSONArray jsonArray;
    public String rawText;

    /**
     * Parse errors never escape: a bad array becomes an empty JSONArray, a bad object leaves
     * jsonObject null, and errors are reported only when context is non-null.
     */
    public JSONResult(String responseString, ResultType resultType, Context context) {
        if (resultType == ResultType.ARRAY) {
            try {
                this.jsonArray = new JSONArray(responseString);
            } catch (Exception e) {
                e.printStackTrace();
                if(context!=null) {
                    ErrorReporter.report(e, context);
                    ErrorReporter.report(new Exception("Unable to convert to array: "+responseString), context);
                }
                this.jsonArray = new JSONArray();
            }
        } else if (resultType == ResultType.OBJECT) {
            try {
                this.jsonObject = new JSONObject(responseString);
            } catch (Exception e) {
                e.printStackTrace();
                if(context!=null)
                    ErrorReporter.report(e, context);
            }
        } else { // result type is a STRING
            this.rawText = responseString;
        }
        this.resultType = resultType;
    }
}
