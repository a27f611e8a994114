/*
 * Holds the app description sent with SDK data and turns it into JSON.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Application
{
	
	private String TAG = getClass().getName();
	
	String key = ""; // String
    String version = ""; // String
    String versioncode = ""; // String
    String channel = ""; // String
    String sdkVersion = Config.getInstance().agentVersion; // String
    String installSource = ""; // String
    String installTime = "";
    long install_e = -1; // epoch timestamp
    String packageName = "";
    int reinstall = -1;
    String updateapp = "";

    /**
     * Only key, version, versioncode, channel and packageName come from this object. The
     * sdkVersion, install, reinstall and updateapp keys are read from the Config instance at call
     * time. On a JSONException the error is logged and the object built so far is returned.
     */
    JSONObject toJson()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("key", key);
            object.put("version", version);
            object.put("versioncode", versioncode);
            object.put("channel", channel);
            object.put("sdkVersion", Config.getInstance().agentVersion);
            object.put("installSource", Config.getInstance().installSource);
            object.put("installTime", Config.getInstance().installTime);
            object.put("install_e", Config.getInstance().install_e);
            object.put("packageName", packageName);
            object.put("reinstall",Config.getInstance().reinstall);
            object.put("updateapp",Config.getInstance().updateapp);
        }
        catch (JSONException e)
        {
            LogUtils.e(TAG, "Fail to create json", e);
        }

        return object;
    }
	

}
