/*
 * Carries one user report: a numeric type, free text, and reporter and reported strings, all set
 * by the constructor.
 */
package com.talvodor.worldofsex.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

@java.lang.SuppressWarnings("WeakerAccess")
public class Report {
    public int type;
    public String text;
    public String reporter;
    public String reported;

    public Report(int type, String text, String reporter, String reported) {
        this.type = type;
        this.text = text;
        this.reporter = reporter;
        this.reported = reported;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("type", type);
        result.put("text", text);
        result.put("reporter", reporter);
        result.put("reported", reported);

        return result;
    }
}
