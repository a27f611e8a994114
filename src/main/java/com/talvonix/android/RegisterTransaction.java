/*
 * Registers the device user with the server once, when no user id is known yet, and copies the
 * server's answer into the shared Config. process checks the network, then hands a callback to
 * Utils.registerUser. That callback writes each returned attribute into Config.getInstance() and
 * persists it with DBUtils.saveConfig, also stores the user id through SavePref, may send the
 * advertising id, and passes the response to Utils.processSetChangeUrl. UploadLogTransaction reads
 * the same Config.userId and asks for this registration while it is still empty.
 */
package com.talvonix.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

class RegisterTransaction extends Transaction{
    /**
     * Tag for LogUtils, taken from the runtime class name.
     */
    private String TAG = this.getClass().getName();

    public RegisterTransaction(Context context) {
        super(context);
    }

    /**
     * Starts the registration request; every Config change happens inside the callback passed to
     * Utils.registerUser, not in this method's own body.
     */
    @Override
    public void process() {
        try {
           
            // Without a network nothing is sent and only an error is logged; no retry is scheduled
            // here, so a later call to process has to try again.
            if (Utils.hasNetwork(this.mContext)) {
                // A non-empty Config.userId means a user id was already stored, so process does
                // nothing; this guard keeps repeated calls from registering twice.
                if (TextUtils.isEmpty(Config.getInstance().userId)) {
                    LogUtils.v(TAG, "Register user");
                    // Utils.registerUser reports back through onResponse with a status code and
                    // the parsed JSON body; all parsing below runs there.
                    Utils.registerUser(this.mContext, new UploadCallback() {
                        @Override
                        public void onResponse(int statusCode, JSONObject response) {
                            LogUtils.v(TAG, "ServerResponse = " + response);
                            LogUtils.d(TAG, "ServerStatuscode = " + statusCode);

                            // Status code 0 takes the parsing path; any other code still passes
                            // the response to processSetChangeUrl but stores no attributes.
                            if (statusCode == 0) {
                                // isfirstlaunch is set and saved for every status-0 answer before
                                // the success flag is checked, so it is set even when the body
                                // reports failure.
                                Config.getInstance().isfirstlaunch=true;

                                DBUtils.getInstance().saveConfig(Config.getInstance());
                                if (response.optBoolean("success")) {
                                    // optString and optInt never throw on a missing key: they
                                    // return an empty string and 0. That is why the int fields
                                    // below use has() to tell an absent key from a real 0.
                                    String userId = response.optString("userId");
                                    String advertisingid = response.optString("advertisingId");
                                    int paid = response.optInt("paid");
                                    int campaignid = response.optInt("campaignId");
                                    int channelid = response.optInt("channelId");
                                    String name = response.optString("name");
                                    String clickid = response.optString("clickId");
                                    response.optString("channel");
                                    int isfraud = response.optInt("isFraud");
                                    String fingerprintid = response.optString("fingerprintId");
                                    String publisher = response.optString("publisher");
                                    String custom_one = response.optString("custom_one");
                                    String custom_three = response.optString("custom_three");
                                    String custom_four = response.optString("custom_four");
                                    String custom_five = response.optString("custom_five");

                                    int reinstall = response.optInt("reinstall");
                                    String assists = response.optString("assists");

                                    // The user id is kept only when non-empty, so an answer
                                    // without one leaves Config.userId empty and the next process
                                    // call registers again.
                                    if (!TextUtils.isEmpty(userId)) {
                                        Config.getInstance().userId = userId;
                                        // Every branch saves the whole Config right after changing
                                        // one field, so a failure partway through leaves the
                                        // earlier fields already persisted.
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                        LogUtils.d(TAG,"Initialized UserId = "+userId);
                                        // The id is also written to SharedPreferences under the
                                        // key uid, so it lives in two places; SavePref.clearAll
                                        // removes only that copy.
                                        new SavePref(mContext).saveTalvoNixUserId(userId);
                                    }

                                    // An absent channelId, campaignId, paid or reinstall becomes
                                    // -1, while a present value is copied as is. For example
                                    // {"paid":0} stores 0, but a response with no paid key stores
                                    // -1.
                                    if(response.has("channelId")){
                                        Config.getInstance().channelId=channelid;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().channelId=-1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }

                                    if(response.has("campaignId")){
                                        Config.getInstance().campaignId = campaignid;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().campaignId = -1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }


                                    if(response.has("paid")){
                                        Config.getInstance().paid=paid;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().paid=-1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }


                                    // Each string attribute is copied when non-empty and otherwise
                                    // reset to an empty string, so a value from an earlier
                                    // registration never survives a new answer.
                                    if (!TextUtils.isEmpty(clickid)) {
                                        Config.getInstance().clickId=clickid;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().clickId="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(name)) {
                                        Config.getInstance().name=name;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().name="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_one)) {
                                        Config.getInstance().custom_one=custom_one;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().custom_one="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // custom_two always receives the fixed list written here
                                    // rather than a response value; UploadLogTransaction later
                                    // overwrites it with the custom_two returned by a successful
                                    // upload.
                                    if (!TextUtils.isEmpty("0,2,3,4")) {
                                        Config.getInstance().custom_two="0,2,3,4";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().custom_two="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_three)) {
                                        Config.getInstance().custom_three=custom_three;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().custom_three="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_four)) {
                                        Config.getInstance().custom_four=custom_four;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().custom_four="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(custom_five)) {
                                        Config.getInstance().custom_five=custom_five;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().custom_five="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // isFraud differs from the other int fields: a missing key
                                    // stores 0, not -1.
                                    if(response.has("isFraud")){
                                        Config.getInstance().isFraud=isfraud;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    else{
                                        Config.getInstance().isFraud=0;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(fingerprintid)) {
                                        Config.getInstance().fingerprintId=fingerprintid;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().fingerprintId="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if (!TextUtils.isEmpty(publisher)) {
                                        Config.getInstance().publisher=publisher;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().publisher="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    if(response.has("reinstall")){
                                        Config.getInstance().reinstall=reinstall;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().reinstall=-1;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // assists is stored as the raw response string, without any
                                    // parsing.
                                    if (!TextUtils.isEmpty(assists)) {
                                        Config.getInstance().assists=assists;
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }else{
                                        Config.getInstance().assists="";
                                        DBUtils.getInstance().saveConfig(Config.getInstance());
                                    }
                                    // The advertising id is sent only when the server's answer
                                    // lacks one. Config.advertisingID is read right after
                                    // Utils.getGoogleAdvertisingID returns, so it is sent only if
                                    // that field already holds a value at that point.
                                    if(TextUtils.isEmpty(advertisingid)) {
                                        Utils.getGoogleAdvertisingID(mContext);
                                        if (!TextUtils.isEmpty(Config.getInstance().advertisingID)) {
                                            Utils.sendGaidToServer(Config.getInstance().advertisingID);
                                        }else{
                                            LogUtils.d(TAG,"Register advertisingId Config is empty ="+Config.getInstance().advertisingID);
                                        }
                                    }else{
                                        LogUtils.d(TAG,"Register advertisingId is empty ="+advertisingid);
                                    }

                                    // processSetChangeUrl runs after the Config updates of a
                                    // successful answer and on the non-zero status path, but not
                                    // when the status is 0 and success is false.
                                    Utils.processSetChangeUrl(response);
                                } else {
                                    LogUtils.d(TAG, "Register Response is not success");
                                }
                            } else {
                                Utils.processSetChangeUrl(response);
                                LogUtils.d(TAG, "Register Status Code not 0");
                                // Like the status-0 path, a non-zero status still marks
                                // isfirstlaunch and saves it.
                                Config.getInstance().isfirstlaunch=true;
                                DBUtils.getInstance().saveConfig(Config.getInstance());
                            }
                        }
                    });
                }
            } else {
                //no network
                LogUtils.e(TAG, "Register Network Unavailable");
            }
        } catch (Exception e) {
            // Any exception raised while process runs is logged with its message and not rethrown
            // to the caller.
            LogUtils.d(TAG, "Register Exception = "+ e.getMessage() );
        }
    }

}
