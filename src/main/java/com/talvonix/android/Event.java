/*
 * Holds one analytics event with its name, date, time, parameters, duration and count; toJson
 * leaves out eventId, start and end.
 */
package com.talvonix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Event {
    public int eventId;
    public String name;
    public String date;
    public String time;
    public JSONArray params;
    public long start;
    public long end;
    public int duration;
    public int ecount;
    public long event_e;
    public String e_typ;

    private String TAG = getClass().getName();

    public Event(){
        eventId = 0;
        name = "";
        date = "";
        time = "";
        // params starts as an empty array, so toJson emits [] rather than omitting the key when no
        // parameters were added.
        params = new JSONArray();
        start = 0;
        end = 0;
        duration = 0;
        ecount = 0;
        event_e = 0;
        e_typ="";
    }

    JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("date", date);
            json.put("time", time);
            json.put("params", params);
            json.put("duration", duration);
            // ecount is written under the key "count", not its field name.
            json.put("count", ecount);
            json.put("event_e", event_e);
            json.put("e_typ",e_typ);
        }catch (JSONException e){
            LogUtils.e(TAG, "Fail to create json = ", e);
        }
        return json;
    }
}
