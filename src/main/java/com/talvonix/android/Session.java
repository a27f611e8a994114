/*
 * Holds one recorded app session and turns it into JSON for an upload; UploadLogTransaction gets
 * these from DBUtils.findAllSession and passes them to Utils.uploadLog.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Session {

    private String TAG = this.getClass().getName();

    public String sessionId = "0";
    public String date = "";
    public String time = "";
    public int duration = 0;
    public long start = 0;
    public long end = 0;
    public long session_e = 0;


    /**
     * Only id, date, time, duration and session_e are written; start and end are left out. A
     * JSONException is logged and the object built so far is returned.
     */
    JSONObject toJson() {
        JSONObject sessionObject = new JSONObject();
        try {
            sessionObject.put("session_id", sessionId);
            sessionObject.put("date", date);
            sessionObject.put("time", time);
            sessionObject.put("duration", duration);
            sessionObject.put("session_e", session_e);
        } catch (JSONException e) {
            LogUtils.e(TAG,"Fail to create jsonSession = ", e);
        }
        return sessionObject;
    }
}
