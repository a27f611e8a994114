/*
 * Describes the device user as JSON for requests; every field defaults to an empty string except
 * isFraud, which starts at -1.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class User {
    private String TAG = this.getClass().getName();

    public String id = "";
    public String idfa = "";


    public String advertisingId = "";

    public String deviceId = "";
    public String imei = "";
    int isFraud = -1;

    String fingerprintId = "";



    /**
     * Writes every field under a fixed key; a JSONException is logged and the partly built object
     * is still returned.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("idfa", idfa);
            json.put("advertisingId", advertisingId);
            json.put("deviceId", deviceId);
            json.put("imei", imei);
            json.put("isFraud", isFraud);
            json.put("fingerprintId", fingerprintId);
        } catch (JSONException e) {
            LogUtils.e(TAG,"Fail to create json =", e);
        }
        return json;
    }
}
