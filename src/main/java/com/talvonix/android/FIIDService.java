/*
 * Keeps the push token in the shared Config and uploads it to the server. onNewToken only stores
 * the token, sets uninstallFlag and saves Config. sendRegistrationToServer sends user id, token,
 * app key and app version on a new thread, but only when user, app key and token are all present
 * and neither the static fcmTokenSent nor Config.sendFcmtrue is set. A successful response sets
 * both flags. A failed response, or a missing prerequisite, schedules a retry loop on one of two
 * shared timers, with a delay that starts at 30 seconds and doubles on each pass.
 */
package com.talvonix.android;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FIIDService extends FirebaseMessagingService {
    private static final String TAG = "FIIDService";
    /**
     * Process-wide and set only by a successful upload. Unlike Config.sendFcmtrue it is not saved,
     * so it starts false again in a new process.
     */
    private static boolean fcmTokenSent = false;
    private static int fcm_initial_time = 30;
    /**
     * timer serves the missing-prerequisite path and timerelse the failed-upload path. Each
     * java.util.Timer runs its tasks one at a time on its own background thread.
     */
    static final Timer timer = new Timer();
    final static Timer timerelse = new Timer();
    /**
     * Retry delays in seconds, shared by all retry tasks. Each is doubled after every loop pass
     * and is not reset here: 30, 60, 120 and so on.
     */
    static int fcmCount = 30;
    static int fcmCountElse = 30;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            Config.getInstance().fcmToken = token;
            LogUtils.d(TAG,"onTokenRefresh Refreshed token : "+Config.getInstance().fcmToken);
            Config.getInstance().uninstallFlag = true;
            DBUtils.getInstance().saveConfig(Config.getInstance());
        }catch(Exception e)
        {
            e.printStackTrace();
            LogUtils.e(TAG,"Exception onTokenRefresh",e);
        }
    }


    static void sendRegistrationToServer(final String token) {
        try {
            final String user = Config.getInstance().userId;
            final String appKey = Config.getInstance().appKey;
            // This condition is also false once the token has been sent. Control then goes to the
            // else branch, where the scheduled loop exits at once because its condition is already
            // false.
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(Config.getInstance().fcmToken) && !Config.getInstance().sendFcmtrue && !fcmTokenSent) {
                final JSONObject obj = new JSONObject();
                obj.put("user", user);
                obj.put("token", token);
                obj.put("appkey", appKey);
                obj.put("version", Config.getInstance().getAppVersion());
                obj.put("versioncode",Config.getInstance().version_code);
                // The upload and its callback run on this new thread, not on the caller's.
                new Thread(new Runnable() {
                    public void run() {
                        Utils.fcmUploadToken(obj, new UploadCallback() {
                            @Override
                            public void onResponse(int statusCode,JSONObject response) {
                                LogUtils.v(TAG,"FIIDServerResponse: "+response);
                                LogUtils.d(TAG,"FIIDServerStatuscode: "+statusCode);
                                // optBoolean yields false when "success" is missing or not a
                                // boolean, and that counts as a failure.
                                if (response.optBoolean("success")) {
                                    LogUtils.d(TAG, "FCM Token uploaded");
                                    fcmTokenSent = true;
                                    Config.getInstance().sendFcmtrue = true;
                                    DBUtils.getInstance().saveConfig(Config.getInstance());
                                    Thread.interrupted();
                                    Utils.processSetChangeUrl(response);
                                } else {
                                    try {
                                        // Traced from 30: the task starts after 30 s, sleeps
                                        // another 30 s, calls sendRegistrationToServer, then
                                        // doubles the delay to 60, so the next pass sleeps 60 s.
                                        // The loop ends only when one of the two flags is set.
                                        timerelse.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                while(!fcmTokenSent && !Config.getInstance().sendFcmtrue) {
                                                    try {
                                                        Thread.sleep(fcmCountElse * 1000);
                                                        sendRegistrationToServer(Config.getInstance().fcmToken);
                                                    }catch(InterruptedException e){
                                                        LogUtils.e(TAG,"sendRegistrationToServer: "+e.getMessage());
                                                    }
                                                    fcmCountElse *= 2;
                                                }
                                            }
                                        }, fcmCountElse * 1000);
                                    } catch (Exception e) {
                                        LogUtils.d(TAG, "Exception in server recursion " + e.getMessage());
                                    }
                                }
                            }
                        });
                    }
                }).start();
            } else {
               try {
                   timer.schedule(new TimerTask() {
                       @Override
                       public void run() {
                           // Each pass fetches the current Firebase token and saves it before
                           // trying again, because an empty token is one of the prerequisites that
                           // sends control here.
                           while(!fcmTokenSent && !Config.getInstance().sendFcmtrue) {
                               try {
                                   Thread.sleep(fcmCount * 1000);
                                   String fcmToken = FirebaseInstanceId.getInstance().getToken();
                                   Config.getInstance().fcmToken = fcmToken;
                                   Config.getInstance().uninstallFlag = true;
                                   DBUtils.getInstance().saveConfig(Config.getInstance());
                                   sendRegistrationToServer(Config.getInstance().fcmToken);
                               } catch (InterruptedException er) {
                                   LogUtils.e(TAG, "sendRegistrationToServer " + er.getMessage());
                               }
                               fcmCount *= 2;
                           }
                       }
                   }, fcmCount * 1000);
               }catch(Exception e)
               {
                   LogUtils.e(TAG,"Upload Fcm token failed: New : "+e.getMessage());
               }

            }
        }catch(Exception e)
        {
            LogUtils.e(TAG,"Upload Fcm token failed: ",e);
        }
    }

}
