/*
 * Parses an install referrer query string into attribution fields through Utils.parseReferer.
 * Every field starts empty and opentime starts at -1. Absent keys keep those defaults, and a null
 * referrer leaves all of them. The setters overwrite single fields afterward. toJson writes only
 * the utm and anid fields plus three timing values read from Config.
 */
package com.talvonix.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Referrer {

    private String TAG = this.getClass().getName();

    public String source;
    public String medium;
    public String term;
    public String content;
    public String name;
    public String adNetwork;
    public String pkgName;
    public String className;
    public String dataUrl;
    public String dlp;
    public String partner_id;
    public String camp_id;

    public long opentime;

    public Referrer() {
        source = "";
        medium = "";
        term = "";
        content = "";
        name = "";
        adNetwork = "";
        pkgName = "";
        className = "";
        dataUrl = "";
        dlp = "";
        partner_id="";
        camp_id="";
        opentime=-1;
    }

    /**
     * Example: "utm_source=g&c=12" gives source "g" and camp_id "12", with every other field "".
     */
    public Referrer(String referer) {

        source = "";
        medium = "";
        term = "";
        content = "";
        name = "";
        adNetwork = "";
        pkgName = "";
        className = "";
        dataUrl = "";
        dlp = "";
        partner_id="";
        camp_id="";
        opentime=-1;

        if (referer == null) {
            return;
        }
        try {
            Map<String, String> params = Utils.parseReferer(referer);
            LogUtils.d(TAG, "Referrer params =" + params);
            // The null checks keep "" for keys that are absent from the referrer.
            if (params.get("utm_source") != null) {
                source = params.get("utm_source");
            }
            if (params.get("utm_medium") != null) {
                medium = params.get("utm_medium");
            }
            if (params.get("utm_term") != null) {
                term = params.get("utm_term");
            }
            if (params.get("utm_content") != null) {
                content = params.get("utm_content");
            }
            if (params.get("utm_campaign") != null) {
                name = params.get("utm_campaign");
            }
            if (params.get("anid") != null) {
                adNetwork = params.get("anid");
            }
            if (params.get("pkgName") != null) {
                pkgName = params.get("pkgName");
            }
            if (params.get("className") != null) {
                className = params.get("className");
            }
            if (params.get("dataUrl") != null) {
                dataUrl = params.get("dataUrl");
            }

            // The short keys "c" and "p" map to camp_id and partner_id.
            if(params.get("c")!=null){
                camp_id=params.get("c");
            }
            if(params.get("p")!=null){
                partner_id=params.get("p");
            }

            if (params.get("dlp") != null) {
                dlp = params.get("dlp");
            }
        } catch (Exception e) {
            // Fields parsed before the exception keep their values; the rest stay at their
            // defaults.
            LogUtils.e(TAG, "Failed to parse referrer", e);
        }
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setPartner_id(String partner_id) {
        this.partner_id = partner_id;
    }

    public void setCamp_id(String camp_id) {
        this.camp_id = camp_id;
    }

    /**
     * pkgName, className, dataUrl, dlp, partner_id, camp_id and this object's opentime are not
     * written. The "opentime" key takes its value from Config instead.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("utm_source", source);
            json.put("utm_medium", medium);
            json.put("utm_term", term);
            json.put("utm_content", content);
            json.put("utm_campaign", name);
            json.put("anid", adNetwork);
            json.put("opentime", Config.getInstance().opentime);
            json.put("g_clicktime", Config.getInstance().g_clicktime);
            json.put("g_installstart", Config.getInstance().g_installstart);
        } catch (JSONException e) {
            LogUtils.e(TAG, "Failed to create json", e);
        }

        return json;
    }
}
