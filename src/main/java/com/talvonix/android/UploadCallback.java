/*
 * Single-method callback receiving a server status code and the JSON response body.
 */
package com.talvonix.android;

import org.json.JSONObject;

public interface UploadCallback {
    void onResponse(int statusCode, JSONObject response);
}
