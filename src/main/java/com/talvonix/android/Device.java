/*
 * Holds device attributes and serializes them with toJson into a JSONObject whose keys match the
 * field names.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for device infomation
 */
class Device {
    String model;
    String brand;
    String os;
    String osVersion;
    int screenWidth;
    int screenHeight;
    String language;
    String mcc;
    String mnc;
    String network;
    double latitude;
    double longitude;
    double accuracy;
    int devDensity;
    int opt_out;
    String user_agent;


    private String TAG = getClass().getName();

    public Device() {
        model = "";
        brand = "";
        os = "";
        osVersion = "";
        screenWidth = 0;
        screenHeight = 0;
        language = "";
        mcc = "";
        mnc = "";
        // network is the only field with a non-empty, non-zero default; every other field starts
        // empty or zero.
        network = "2G";
        latitude = 0.0;
        longitude = 0.0;
        accuracy = 0.0;
        devDensity = 0;
        opt_out = 0;
        user_agent = "";
    }


    /**
     * Here JSONObject.put throws JSONException only for NaN or infinite doubles in latitude,
     * longitude or accuracy. The error is logged, and the object is returned holding the keys put
     * before the failing one.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("model", model);
            json.put("brand", brand);
            json.put("os", os);
            json.put("osVersion", osVersion);
            json.put("screenWidth", screenWidth);
            json.put("screenHeight", screenHeight);
            json.put("language", language);
            json.put("mcc", mcc);
            json.put("mnc", mnc);
            json.put("network", network);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", accuracy);
            json.put("devDensity", devDensity);
            json.put("opt_out", opt_out);
            json.put("user_agent", user_agent);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Fail to create json", e);
        }
        return json;
    }
}
