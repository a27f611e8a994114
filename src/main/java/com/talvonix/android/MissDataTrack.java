/*
 * Holds five custom string fields that start empty and serializes them as a JSON object. Each key
 * matches its field name.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class MissDataTrack {
    private String TAG = this.getClass().getName();

    String custom_one;
    String custom_two;
    String custom_three;
    String custom_four;
    String custom_five;

    public MissDataTrack() {
        custom_one = "";
        custom_two = "";
        custom_three = "";
        custom_four = "";
        custom_five = "";
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("custom_one", custom_one);
            json.put("custom_two", custom_two);
            json.put("custom_three", custom_three);
            json.put("custom_four", custom_four);
            json.put("custom_five", custom_five);

        } catch (JSONException e) {
            // On a JSON error, this logs and returns the object with whatever keys were added so
            // far.
            LogUtils.e(TAG, "Fail to create Custom json", e);
        }

        return json;
    }
}
