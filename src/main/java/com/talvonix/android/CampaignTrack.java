/*
 * Carries campaign attribution values and turns them into a JSON object with one key per field.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTrack
{
	private String TAG = getClass().getName();
	
	/**
	 * -1 marks an unset numeric id, channel or paid value.
	 */
	int channelId = -1;
    String clickId = ""; // String
    int id = -1;
    String name = ""; // String
    int paid = -1;
    String result = ""; // String
    String publisher = ""; // String
    String offlineId = ""; // String
    String currency = "INR"; // String
    int cost = 0;
    String attribution = ""; // String
    String assists = "";
    
    /**
     * Unset fields keep their defaults in the output, for example id -1, cost 0 and currency INR.
     * On a JSONException the error is logged and the keys added so far are returned.
     */
    JSONObject toJson()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("channelId", channelId);
            object.put("clickId", clickId);
            object.put("id", id);
            object.put("name", name);
            object.put("paid", paid);
            object.put("result", result);
            object.put("publisher", publisher);
            object.put("offlineId", offlineId);
            object.put("currency", currency);
            object.put("cost", cost);
            object.put("attribution", attribution);
            object.put("assists", assists);

        }
        catch (JSONException e)
        {
            LogUtils.e(TAG, "Fail to create json", e);
        }

        return object;
    }
}
