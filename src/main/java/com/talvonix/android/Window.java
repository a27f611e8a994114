package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen visit row; toJson leaves start and end out of the uploaded payload, as Session does.
 */
class Window {

    /**
     * Each instance logs under the full class name.
     */
    private String TAG = getClass().getName();

    public int windowId = 0;
    public String name = "";
    public String referer = "";
    public String date = "";
    public String hour = "";
    public int duration = 0;
    /**
     * start and end stay on the device; only duration is uploaded.
     */
    public long start = 0;
    public long end = 0;

    /**
     * Never returns null: a JSONException is only logged, and the caller gets the fields put
     * before it.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("referer", referer);
            json.put("date", date);
            json.put("hour", hour);
            json.put("duration", duration);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Fail to create json = ", e);
        }
        return json;
    }
}
