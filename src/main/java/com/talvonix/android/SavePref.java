/*
 * Wraps one private SharedPreferences file, named by myprefs, with one setter per stored value.
 * Each setter opens an editor, writes a single key, commits it synchronously and logs the value;
 * clearAll removes a fixed set of keys in one asynchronous apply. RegisterTransaction uses
 * saveTalvoNixUserId to keep the server user id here.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SavePref {
    String myprefs = "IMH";
    int mode = Context.MODE_PRIVATE;
    private SharedPreferences prefs;
    Context ctx;
    /**
     * Outcome of the most recent commit: it is reset to false before each write and then set to
     * what commit returned, so it reads true only if the last setter's write reached storage.
     */
    boolean result = false;
    String TAG = "SavePref";

    public SavePref(Context ctx) {
        this.ctx = ctx;
        // The preferences handle is fetched once here and reused by every setter.
        prefs = ctx.getSharedPreferences(myprefs, mode);
    }

    public void savePkgname(String pkgname) {
        result = false;
        Editor e = prefs.edit();
        e.putString("pkgname", pkgname);
        // commit writes to disk on the calling thread and blocks until it finishes, unlike the
        // apply used in clearAll.
        result = e.commit();

            LogUtils.v(TAG, "savePkgname - Value = " + pkgname);

    }

    public void saveClassname(String classname) {
        result = false;
        Editor e = prefs.edit();
        e.putString("classname", classname);
        result = e.commit();

            LogUtils.v(TAG, "saveClassname - Value = " + classname);

    }

    public void saveDataurl(String dataurl) {
        result = false;
        Editor e = prefs.edit();
        e.putString("dataurl", dataurl);
        result = e.commit();

            LogUtils.v(TAG, "saveDataurl - Value = " + dataurl);

    }

    public void saveDlp(String dlp) {
        result = false;
        Editor e = prefs.edit();
        e.putString("dlp", dlp);
        result = e.commit();

            LogUtils.v(TAG, "saveDlp - Value = " + dlp);

    }


    public void saveCampaign(String campaign) {
        result = false;
        Editor e = prefs.edit();
        // Campaign and partner use the short keys c and p; clearAll removes them under the same
        // names.
        e.putString("c", campaign);
        result = e.commit();

            LogUtils.v(TAG, "saveCampaign - Value = " + campaign);

    }

    public void savePartner(String partner) {
        result = false;
        Editor e = prefs.edit();
        e.putString("p", partner);
        result = e.commit();

            LogUtils.v(TAG, "savePartner - Value = " + partner);

    }

    public void savetime(String time) {
        result = false;
        Editor e = prefs.edit();
        e.putString("time", time);
        result = e.commit();

            LogUtils.v(TAG, "savetime - Value = " + time);

    }

    public void saveMediaSource(String source) {
        result = false;
        Editor e = prefs.edit();
        e.putString("source", source);
        result = e.commit();

            LogUtils.v(TAG, "saveMediaSource - Value = " + source);

    }


    public void saveUniqueTime(String utime) {
        result = false;
        Editor e = prefs.edit();
        e.putString("uTime", utime);
        result = e.commit();

            LogUtils.v(TAG, "saveUniqueTime - Value = " + utime);

    }
    public void saveGaid(String gaid) {
        result = false;
        Editor e = prefs.edit();
        e.putString("gaid", gaid);
        result = e.commit();

            LogUtils.v(TAG, "saveGaid - Value = " + gaid);

    }

    /**
     * manual must not be null, since putBoolean takes a primitive and unboxing a null Boolean
     * throws.
     */
    public void saveManualflow(Boolean manual) {
        result = false;
        Editor e = prefs.edit();
        e.putBoolean("manualflow", manual);
        result = e.commit();

            LogUtils.v(TAG, "saveManualflow - Value = " + manual);

    }
    public void saveDbVersion(int version) {
        result = false;
        Editor e = prefs.edit();
        // The version is stored as an int under the key sdk, so it has to be read back with
        // getInt.
        e.putInt("sdk",version);
        result = e.commit();

            LogUtils.v(TAG, "saveDbVersion - Value = " + version);

    }
    public void saveTalvoNixUserId(String userId) {
        result = false;
        Editor e = prefs.edit();
        e.putString("uid",userId);
        result = e.commit();

            LogUtils.v(TAG, "saveTalvoNixUserId - Value = " + userId);

    }
    public void saveSDKDisableState(String sdkcmnd) {
        result = false;
        Editor e = prefs.edit();
        e.putString("sdkcmnd",sdkcmnd);
        result = e.commit();

        LogUtils.v(TAG, "saveSDKDisableState - Value = " + sdkcmnd);

    }
    public void saveVersionCode(String vcode) {
        result = false;
        Editor e = prefs.edit();
        e.putString("vcode",vcode);
        result = e.commit();

        LogUtils.v(TAG, "saveVersionCode - Value = " + vcode);

    }

    public void clearAll() {
        prefs = ctx.getSharedPreferences(myprefs, mode);
        prefs.edit();
        Editor e = prefs.edit();

        // Removes ten keys. gaid, uTime, manualflow, sdkcmnd and vcode are not listed, so they
        // stay in the file.
        e.remove("pkgname");
        e.remove("classname");
        e.remove("dataurl");
        e.remove("dlp");
        e.remove("c");
        e.remove("p");
        e.remove("time");
        e.remove("source");
        e.remove("sdk");
        e.remove("uid");
        // apply updates the in-memory preferences and returns at once, while the disk write may
        // still be pending.
        e.apply();

    }

}
