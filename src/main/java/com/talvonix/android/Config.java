/*
 * Process-wide settings holder, created on the first call to getInstance. Other classes read and
 * write its package-private fields directly, and AppJobService fills it from the database before
 * acting. Its version and device-ID helpers read through the stored Context, so context must be
 * assigned before they run. The static helpers inspect bits of an int status value.
 */
package com.talvonix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;

class Config
{
    /**
     * Must be assigned before getAppVersion or getDeviceId, since both call methods on it.
     */
    Context context;
    private static Config instance = null;
    private static String TAG = "Config";
    /*unique user id*/
    String userId = null;
    /*sdk version*/
    final String agentVersion = "4.1.5";
    final String agentVersionName = "4.1.5_29Feb20";
    int db_version = 24;
    /*backend public appkey*/
    String appKey = null;
    /*UTM Channel name*/
    String channel = "Organic";
    String referrer = null;

    Boolean debugEnabled = true;
    int sdkstatus;
    int sessionTimeout = 30;
    String sessionid = "0";
    boolean reportLocationEnabled = false; //First set it false
    Double latitude;
    Double longitude;
    HashSet<String> blockEvent = new HashSet<String>();
    HashMap<String, String> uniqueEvent = new HashMap<String, String>();

    /*stored current time(or last log upload time) in milliseconds*/
    Long storedTimeStamp = 0L;
    Long uploadLogTime;

    /*uninstall tracker*/
    Boolean uninstallFlag = false;
    /*deeplink flag*/
    Boolean deepLinkFlag = false;
    /*custom flag*/
    Boolean CustomFlag = false;
    /*fcm url*/
    String fcmToken = "";
    long customTime;
    String version_code;
    /*google advetisingId*/
    String advertisingID = "";
    /*advertising id if getting from AdvertisingUtil for temp store*/
    String advertisingIDchk = "";
    /*UTM source name*/
    String installSource = "";
    /*deep link data url*/
    String dlpdataurl = "";
    /*limit ad tracking*/
    boolean opt_out = false;
    /*string for install Time*/
    String installTime = "";
    /*install time epoch*/
    long install_e = -1;
    long opentime = -1;
    long g_clicktime = -1;
    long g_installstart = -1;
    Boolean calledBrowser = false;
    Boolean isEventAlreadyFired = false;
    Boolean isEventpermFired = false;
    String assists = "";
    int channelId = -1;
    String clickId = "";
    int campaignId = -1;
    String name = "";
    int paid = -1;
    int isFraud=0;

    String fingerprintId = "";
    String publisher = "";
    int flowIdCount = 0;
    boolean sendFcmtrue = false;
    int event_count = 0;
    int event_count_counting = 0;
    int event_count_computing = 0;
    int event_count_unique = 0;
    int event_count_unique_cus = 0;
    int event_count_unique_per = 0;
    int event_count_revenue = 0;
    String custom_one = "";
    String custom_two = "";
    String custom_three = "";
    String custom_four = "";
    String custom_five = "";
    String deviceId = "";
    String IMEI = "";
    boolean isfirstlaunch = false;
    /**
     * AgentService compares appKey with akey and zkey to decide whether its retry loop sleeps and
     * uploads.
     */
    String akey = "AKEY_PLACEHOLDER"; //Android Public Key hardcoded
    String zkey = "ZKEY_PLACEHOLDER"; //Android Key hardcoded
    String fkey = "FKEY_PLACEHOLDER"; // fb key
    String sdk_shtdown="";
    String savelogurl="";
    String _reg_log = "/intf/a/1/new"; //Default register user  url
    String _user_log = "/intf/a/1/log"; //Default user data url
    String _fcm_log = "/intf/a/1/fcmtoken"; //Default fcm url
    String _gaid_update = "/intf/a/1/updategaid"; //Default gaid update url
    String Base_url = "https://log.sdk.example"; //Default base url
    String Base_url_update = "";

    int reinstall = -1;
    String logUploadUrl = "";
    String regUploadUrl = "";

    /*app update*/
    String updateapp = "";

    Window window;
    Session session;
    Flow flow;

    private Config()
    {
    }

    /**
     * Falls back to "1.0" only when the package lookup fails with NameNotFoundException.
     */
    public String getAppVersion()
    {
        String versionName = null;
        try
        {
            versionName =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogUtils.e(TAG, "getAppVersion Exception = ", e);
            versionName = "1.0";
        }
        return versionName;
    }

    /**
     * Uses the passed Context, not the field. It saves the code through SavePref and caches it in
     * version_code; on any failure the default "1" is returned and cached.
     */
    public String getAppVersionCode(Context context)
    {
        String versioncodestr = "1";
        int versionCode = 1;
        try
        {
            versionCode =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            versioncodestr = String.valueOf(versionCode);
            new SavePref(context).saveVersionCode(String.valueOf(versionCode));
            version_code = versioncodestr;
        }
        catch (Exception e){
            LogUtils.e(TAG, "getAppVersionCode Exception = ", e);
        }

        version_code = versioncodestr;
        return versioncodestr;
    }

    /**
     * Returns the Android ID Base64-encoded without line breaks and stores it in deviceId. For
     * example, a 16-character ID becomes 24 characters. An empty ID gives "", and a failure during
     * encoding returns "" and leaves deviceId unchanged.
     */
    public String getDeviceId()
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");

        if(TextUtils.isEmpty(androidId))
        {
            getInstance().deviceId = "";
            return "";
        }
        else
        {
            String deviceId = "";
            try
            {
                byte[] bytesToBase64 = androidId.getBytes("UTF-8");
                String deviceIdstring = Base64.encodeToString(bytesToBase64, Base64.NO_WRAP);
                getInstance().deviceId = deviceIdstring;
                deviceId = deviceIdstring;
            }
            catch (Exception e)
            {
                LogUtils.e(TAG, "getDeviceId Exception = " + e.getMessage());
            }

            return deviceId;
        }
    }

    /**
     * Maps a null or empty userId to "", so callers never receive null.
     */
    public static String getUserId()
    {
        return TextUtils.isEmpty(getInstance().userId) ? "" : getInstance().userId;
    }

    /**
     * Gives the status in base 2 without leading zeros: 5 gives "101", 0 gives "0", and a negative
     * value gives 32 digits.
     */
    public static String convertIntoBinary(int state)
    {
        String sdkstatus = null;
        LogUtils.v(TAG, "Call convertIntoBinary");
        sdkstatus = Integer.toBinaryString(state);
        return sdkstatus;
    }

    /**
     * The private constructor leaves every field at its declared default until callers fill it.
     */
    public static Config getInstance()
    {
        if(instance == null)
            instance = new Config();

        return instance;
    }

    /**
     * Returns 1 when any bit under the mask is set. For example, state 6 with mask 2 gives 1, and
     * with mask 1 gives 0.
     */
    public static int checkForBinValue(int state, int mask)
    {
        if((state & mask) > 0)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Shifts right by i and keeps the lowest bit; for example, num 6 with i 1 gives 1 and with i 0
     * gives 0.
     */
    public static int getBitdata(int num,int i) {
        return (num >> i) & 1;
    }
}
