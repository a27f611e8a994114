/*
 * Uploads locally stored analytics records once a user id exists, and requests registration when
 * it does not. process collects events (plain events plus three unique-event kinds), windows,
 * sessions and flows from DBUtils and sends them with Utils.uploadLog. On a successful response it
 * deletes exactly those records, clears the unique-event marks and saves the returned custom_two
 * into Config. A failed upload keeps everything stored for the next call.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class UploadLogTransaction extends Transaction {
    private String TAG = this.getClass().getName();

    public UploadLogTransaction(Context context) {
        super(context);
    }

    @Override
    public void process() {
        // The lock is on this instance, so it only serializes process calls made on the same
        // UploadLogTransaction object.
        synchronized(this) {

        try {
            if (Utils.hasNetwork(this.mContext)) {

                if (TextUtils.isEmpty(Config.getInstance().userId)) {
                    // Registration is requested only when AgentService allows it, so no upload
                    // happens until a user id has been stored.
                    if(AgentService.getInstance(mContext, 10).isCanRegister()) {
                        AgentService.getInstance(mContext, 10).onAction(AgentService.ACTION_REGISTER_USER);
                        LogUtils.e(TAG, "Registration didn't happen, Try to register again");
                    }
                } else {
                    // The findAllEvent result is copied into a new list, so the three addAll calls
                    // below extend the copy rather than the list DBUtils returned.
                    List<Event> events = new ArrayList<>(DBUtils.getInstance().findAllEvent());
                    List<Event> events_u = DBUtils.getInstance().findAllUniqueEvent();
                    List<Event> events_u_per = DBUtils.getInstance().findAllUniqueEventPer();
                    List<Event> events_u_cus = DBUtils.getInstance().findAllUniqueEventCus();

                    events.addAll(events_u);
                    events.addAll(events_u_per);
                    events.addAll(events_u_cus);

                    List<Window> windows = DBUtils.getInstance().findAllWindow();
                    List<Session> sessions = DBUtils.getInstance().findAllSession();
                    List<Flow> flows = DBUtils.getInstance().findAllFlow();


                    // Nothing is sent when all four groups are empty.
                    if (!events.isEmpty() || !windows.isEmpty() || !sessions.isEmpty() || !flows.isEmpty()) {
                        Utils.uploadLog(mContext, sessions, events, windows, flows, new UploadCallback() {
                            @Override
                            public void onResponse(int statusCode, JSONObject response) {
                                LogUtils.v(TAG, "Unique Event ServerResponse = " + response);
                                LogUtils.d(TAG, "Unique Event Statuscode = "+ statusCode );
                                // Only the success flag in the body decides the outcome;
                                // statusCode is logged but not checked.
                                if (response.optBoolean("success")) {
                                    String custom_two = response.optString("custom_two");
                                    if (!TextUtils.isEmpty(custom_two)) {
                                        Config.getInstance().custom_two=custom_two;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    else{
                                        Config.getInstance().custom_two="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    LogUtils.v(TAG, "Log Uploaded");
                                    // The deletes use the lists captured before the upload, so
                                    // rows stored after that snapshot stay for the next upload.
                                    DBUtils.getInstance().deleteEvents(events);
                                    DBUtils.getInstance().deleteWindows(windows);
                                    DBUtils.getInstance().deleteSessions(sessions);
                                    DBUtils.getInstance().deleteFlows(flows);

                                    // The three unique-event kinds are reset only after a
                                    // confirmed upload and after their rows are deleted.
                                    DBUtils.getInstance().unsetUniqueEvents();
                                    DBUtils.getInstance().unsetUniqueEventsPer();
                                    DBUtils.getInstance().unsetUniqueEventsCus();
                                    Utils.processSetChangeUrl(response);

                                } else {
                                    Utils.processSetChangeUrl(response);
                                    LogUtils.d(TAG, "Unique Event Log Upload failed");
                                }

                            }
                        });
                    }
                }
            } else {
                //no network
                LogUtils.e(TAG, "Network Unavailable");
            }

        } catch (Exception e) {
            // Errors are logged and swallowed; stored records stay in place unless the success
            // branch has already run.
            LogUtils.e(TAG, "Upload Log Exception = " + e.getMessage());
        }
        }

    }

}
