/*
 * Read-only accessors for the private SharedPreferences file "IMH". Each getter returns the value
 * stored under its key, or "" when the key is absent (0 for getDbVersion). Some keys are short,
 * such as "p" for the partner and "c" for the campaign. getUserSettings opens the same file from
 * any context.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;

public class ReadPref {
    private SharedPreferences prefs;
    Context ctx;

    String myprefs = "IMH";
    int mode = Context.MODE_PRIVATE;

    /**
     * Holds the last int read by getDbVersion.
     */
    int resInt;
    boolean result = false;
    String TAG = "ReadPref";

    String res = "";

    public SharedPreferences getUserSettings(Context context) {
        SharedPreferences setting;
        // Uses the same file name and mode as the constructor, so it returns the same store.
        setting = context.getSharedPreferences(myprefs, Context.MODE_PRIVATE);
        return setting;
    }

    public ReadPref(Context cntx) {
        ctx = cntx;
        prefs = ctx.getSharedPreferences(myprefs, mode);
    }

    public String getPkgname() {
        res = "";
        res = prefs.getString("pkgname", "");
        return res;
    }

    public String getClassname() {
        res = "";
        res = prefs.getString("classname", "");
        return res;
    }

    public String getDataurl() {
        res = "";
        res = prefs.getString("dataurl", "");
        return res;
    }

    public String gettime() {
        res = "";
        res = prefs.getString("time", "");
        return res;
    }

    public String getDlp() {
        res = "";
        res = prefs.getString("dlp", "");
        return res;
    }

    public String getPartner() {
        res = "";
        res = prefs.getString("p", "");
        return res;
    }

    public String getCampaign() {
        res = "";
        res = prefs.getString("c", "");
        return res;
    }

    public String getMediaSource() {
        res = "";
        res = prefs.getString("source", "");
        return res;
    }

    public String getUniqueTime() {
        res = "";
        res = prefs.getString("uTime", "");
        return res;
    }

    public String getgaid() {
        res = "";
        res = prefs.getString("gaid", "");
        return res;
    }

    public int getDbVersion() {
        resInt = 0;
        // Reads an int under the key "sdk"; a value of another type stored under that key makes
        // getInt throw.
        resInt = prefs.getInt("sdk", 0);
        return resInt;
    }

    public String getTalvoNixUserId() {
        res = "";
        res = prefs.getString("uid", "");
        return res;
    }

    public String getSDKDisableState() {
        res = "";
        res = prefs.getString("sdkcmnd", "");
        return res;
    }

    public String getVersionCode() {
        res = "";
        res = prefs.getString("vcode", "");
        return res;
    }

}
