/*
 * Holds a flow id, content and timestamp; toJson emits only flowId, so content and time never
 * reach the JSON.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Flow {

    int flowId;
    String content;
    long time;

    private String TAG = getClass().getName();

    public Flow(){
        flowId = 0;
        content = "";
        time = 0;
    }

    JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("flowId", flowId);
        }catch (JSONException e){
            LogUtils.e(TAG, "Fail to create jsonSession", e);
        }
        return json;
    }
}
