/*
 * Static entry point of an Android analytics agent: an app calls init, then reports events,
 * screens, user traits and deep links, and each call builds a record that DBUtils stores. The
 * methods share one Config singleton holding the app key, context, shutdown flag and flush
 * timestamp, and flush relies on the context that init stores there. Most event methods return at
 * once when sdk_shtdown is "1" and stamp the record with the current date and time. Some then call
 * flush, which asks AgentService for an immediate upload at most once per 60 seconds. Profile
 * setters wrap their value in an event that carries the saved campaign and partner ids, or "-1"
 * when no campaign is saved.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PAgent {
    private static String TAG = "PAgent";
    /**
     * Set by init and read by setCurrentScreen and removeCurrentScreen; it stays null until init
     * gets past the shutdown check.
     */
    private static AgentService agentService;
    /**
     * Minimum gap between uploads started by flush, in seconds, because checkIfToFlush compares it
     * against seconds taken from the clock.
     */
    private static int USER_FLUSH_TIME = 60;
    /**
     * Set by either init overload or by TalvonixGetKey, and compared with Config's fkey, akey and
     * zkey to choose lowercasing and flush behaviour, so it must be set before events are tracked.
     */
    public static String _AppKey = "";

    /**
     * Takes the text between the last dot and the first "@" of the context's toString, so
     * "com.example.MainActivity@1a2b" gives "MainActivity". If there is no "@", or it comes before
     * the last dot, substring throws, and onPause and onResume do not catch that.
     */
    private static String getActivityName(Context context) {
        //run time - android.content.ContextWrapper@b07b81f
        String runtimeName = context.toString();

        // skip past the last dot
        int start = runtimeName.lastIndexOf(".") + 1;
        int end = runtimeName.indexOf("@");
        return (runtimeName.substring(start, end));

    }

    /**
     * Instance field; every static method here builds its own ReadPref instead.
     */
    ReadPref readPref;
    /**
     * The one-letter codes in fId match the strings that setGender switches on and the M, F and O
     * constants below.
     */
    public enum Gender{
        Men("M"),
        women("F"),
        others("O");

        public final String fId;
        Gender(String fId) {
            this.fId = fId;
        }
    }

    /**
     * Returns the agent version
     */
    public static String getVersion() {
        return Config.getInstance().agentVersion;
    }

    /**
     * Enables verbose logging for all logs
     */
    public static void setDebugEnabled(boolean enabled) {
        Config.getInstance().debugEnabled = enabled;
    }

    /**
     * SDK location enable
     */
    public static void setReportLocationEnabled(boolean reportLocationEnabled) {
        Config.getInstance().reportLocationEnabled = reportLocationEnabled;
    }

    /**
     * Manual location detection
     */
    public static void setLocation(double longitude, double latitude) {
        Config.getInstance().latitude = latitude;
        Config.getInstance().longitude = longitude;
    }

    /**
     * Set Session timeout
     */
    public static void setSessionTimeout(int timeout) {
        Config.getInstance().sessionTimeout = timeout;
    }

    /**
     * Initialize the agent and load configuration
     */
    public static void init(Context context, String appkey, String channel) {
        try {
            if (context != null)
            {

                // Logging is set up first, so that the error logs below, including the empty-key
                // one, can be written.
                LogUtils.init(context);
                Utils.isRegisterThreadAlive=false;
                if (TextUtils.isEmpty(appkey))
                {
                    LogUtils.e(TAG, "AppKey can't be empty");
                    return;
                }
                // Stored data is cleared and the referrer is processed before the new key and
                // channel are written into Config.
                Utils.clearAllData(context);

                //getting referrer
                InstallReceiverAPI.getInstance().processReferrer(context);
                Config.getInstance().appKey = appkey;
                Config.getInstance().channel = channel;

                _AppKey = appkey;
                LogUtils.v(TAG, "init, agentVersion=" + Config.getInstance().agentVersionName + " appkey=" + _AppKey + ", channel=" + channel);

                Utils.getGoogleAdvertisingIDChk(context);
                // This is the context that flush later reads from Config, so it must be set before
                // any flush.
                Config.getInstance().context = context;
                DBUtils.getInstance().loadConfig(Config.getInstance());

                Utils.getInstallInfo(context);
                Utils.getOpenTime(context);

                Utils.getGoogleAdvertisingID(context);

                // The shutdown check comes after loadConfig, so it sees whatever value loading
                // leaves in Config. When it is "1", no AgentService is set up and agentService
                // stays null.
                if(Config.getInstance().sdk_shtdown.equals("1")){
                    return;
                }
                // Resends the saved FCM token when it has not been marked as sent and a token
                // refresh has set uninstallFlag (see onTokenRefresh).
                if(!Config.getInstance().sendFcmtrue && Config.getInstance().uninstallFlag )
                {
                    FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
                }


                AgentService.init(context, 10);

                agentService = AgentService.getInstance(context, 10);
                agentService.onAction(AgentService.ACTION_REGISTER_LIFECYCLE);

                AgentService.getInstance(context, 10).onAction(AgentService.ACTION_REGISTER_USER);



                // For an app key equal to akey or zkey, the upload is requested only on a first
                // launch that already has a user id. Every other key requests one on each init,
                // subject to the 60-second gate in flush.
                if(_AppKey.equals(Config.getInstance().akey) || _AppKey.equals(Config.getInstance().zkey)) {

                    if(Config.getInstance().isfirstlaunch && !TextUtils.isEmpty(Config.getInstance().userId)){
                        flush();
                    }else{
                        LogUtils.v(TAG, "Flush Not Called");
                    }

                }else{
                    flush();
                }

            } else
            {
                LogUtils.e(TAG, "Context Null");

            }
        } catch (Exception e) {

            LogUtils.e(TAG, "Exception in init "+e.getMessage());
            }
    }

//API without Appkey

    public static void init(Context context, String channel) {
        try {
            if (context != null)
            {

                LogUtils.init(context);
                Utils.isRegisterThreadAlive=false;
                _AppKey=TalvonixGetKey(context);
                if (TextUtils.isEmpty(_AppKey))
                {
                    LogUtils.e(TAG, "Appkey can't be empty");
                    return;
                }

                Utils.clearAllData(context);

                //getting referrer
                InstallReceiverAPI.getInstance().processReferrer(context);
                Config.getInstance().appKey = _AppKey;

                Config.getInstance().channel = channel;

                LogUtils.v(TAG, "init, agentVersion=" + Config.getInstance().agentVersionName + " appkey=" + _AppKey + ", channel=" + channel);

                Utils.getGoogleAdvertisingIDChk(context);
                Config.getInstance().context = context;
                DBUtils.getInstance().loadConfig(Config.getInstance());
                Utils.getInstallInfo(context);
                Utils.getOpenTime(context);

                Utils.getGoogleAdvertisingID(context);
                if(Config.getInstance().sdk_shtdown.equals("1")){
                    return;
                }
                if(!Config.getInstance().sendFcmtrue && Config.getInstance().uninstallFlag )
                {
                    FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
                }
                AgentService.init(context, 10);

                agentService = AgentService.getInstance(context, 10);
                agentService.onAction(AgentService.ACTION_REGISTER_LIFECYCLE);

                AgentService.getInstance(context, 10).onAction(AgentService.ACTION_REGISTER_USER);

                if(_AppKey.equals(Config.getInstance().akey) || _AppKey.equals(Config.getInstance().zkey)) {

                    if(Config.getInstance().isfirstlaunch && !TextUtils.isEmpty(Config.getInstance().userId)){
                        flush();
                    }else{

                        LogUtils.v(TAG, "Flush not called");
                    }

                }else{
                    flush();
                }

            } else
            {
                LogUtils.e(TAG, "Context Null");

            }
        } catch (Exception e) {

            LogUtils.e(TAG, "init exception "+e.getMessage());
        }
    }


    /**
     * Store the window end time
     * @param context, to method can be called
     */

    public static void onPause(Context context)
    {
        // Pairs with onResume: the window is updated by the name that getActivityName derives.
        // Both calls must therefore pass a context whose toString gives the same name, or the end
        // time will not land on the row that onResume added.
        if (context != null)
        {
            String windowName = getActivityName(context);
                       DBUtils.getInstance().updateWindow(windowName, System.currentTimeMillis());

            LogUtils.v(TAG, windowName+" onPause...");


        } else
        {
            LogUtils.e(TAG, "Agent Not initialized...");
            return;
        }
    }

    /**
     * Stores the starttime and name of the activity
     * @param context, to method can be called
     */
    public static void onResume(Context context)
    {
        if (context != null)
        {
            String windowName = getActivityName(context);
            // Only the start time, date and hour are filled in here, and the referer is left
            // empty; onPause later writes the end time.
            Window window = new Window();
            window.name = windowName;
            window.referer = "";

                window.start = System.currentTimeMillis();

            window.date = Utils.formatCurrentTimeToDate();
            window.hour = Utils.formatCurrentTimeToTime();
            DBUtils.getInstance().addWindow(window);

            LogUtils.v(TAG, windowName+" onResume...");


        } else
        {
            LogUtils.e(TAG, "onResume Agent not initialized");
            return;
        }
    }


    /**
     * Tracks event of the user at particular point of time
     * @param event, name of the event to be tracked
     */
    public static void onEvent(String event)
    {
        String name=null;
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }
            // For the app whose key equals fkey, names are lowercased before storing, and the same
            // rule is applied in every event method, so counts and onEventEnd look up the same
            // spelling.
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            // End is 1 as a placeholder until onEventEnd writes a real time in milliseconds.
            events.end = 1L;
            // The count is looked up with the possibly lowered name stored in events.name.
            events.ecount = Utils.getEventCount(name);
            // event_e is rebuilt from the formatted date and time strings, so it has the precision
            // of those strings and not of start.
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            events.e_typ = "se";//Simple Event
            // The shared config is persisted before the event row is added.
            DBUtils.getInstance().saveConfig(Config.getInstance());
            DBUtils.getInstance().addEvent(events);
            LogUtils.d(TAG, "onEvent=" + name);
        }catch(Exception e)
        {
            LogUtils.e(TAG,"onEvent Exception "+e.getMessage());
        }
    }
    
    
    /**
     * Stores the event through onEvent and then requests an upload. The flush happens even if
     * onEvent caught an error, but not when the agent is shut down.
     */
    public static void onSimpleEvent(String event)
    {
        if(Config.getInstance().sdk_shtdown.equals("1")){
            return;
        }

        if (_AppKey.equals(Config.getInstance().fkey)) {
            onEvent(Utils.getLowerstring(event));
        } else {
            onEvent(event);
        }
        flush();
    }


    /**
     * Tracks event- Custom Event with map
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     */

    public static void onEvent(String event, Map<String, String> map)
    {
        String name;
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }

            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            events.ecount = Utils.getEventCount(name);
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            events.e_typ = "ce";//Custom Event
            DBUtils.getInstance().saveConfig(Config.getInstance());
            events.params = Utils.mapToJsonString(map);
            events.end = 1L;
            DBUtils.getInstance().addEvent(events);
        }catch(Exception e)
        {
            LogUtils.e(TAG,"OnEvent Exception "+e.getMessage());
        }

    }

    /**
     * Purchase event tracked
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     */
    public static void onRevenueEvent(String event, Map<String, String> map)
    {
        String name;
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }

            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            events.ecount = Utils.getEventCount(name);
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            DBUtils.getInstance().saveConfig(Config.getInstance());
            events.params = Utils.mapToJsonString(map);
            events.end = 1L;
            DBUtils.getInstance().addEvent(events);
            PAgent.flush();
        }catch(Exception e)
        {
            LogUtils.e(TAG,"onRevenueEvent Exception "+e.getMessage());
        }
    }


    /**
     * Counting event tracked
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     */
    public static void onCountingEvent(String event, Map<String, String> map)
    {
        if(Config.getInstance().sdk_shtdown.equals("1")){
            return;
        }

        if (_AppKey.equals(Config.getInstance().fkey)) {
            onEvent(Utils.getLowerstring(event),map);
        } else {
            onEvent(event,map);
        }
        flush();
    }


    /**
     * COmputing event tracked
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     */
    public static void onComputingEvent(String event, Map<String, String> map)
    {
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }
            String name;

            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            events.ecount = Utils.getEventCount(name);
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            events.e_typ = "cmpe";//Computing Event
            DBUtils.getInstance().saveConfig(Config.getInstance());
            events.params = Utils.mapToJsonString(map);
            events.end = 1L;
            DBUtils.getInstance().addEvent(events);
            PAgent.flush();
        }catch(Exception e)
        {
            LogUtils.e(TAG,"onComputingEvent Exception "+e.getMessage());
        }
    }




    /**
     * Overloading for event with isunique Parameter
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     * @param isUnique, selects the unique event overload
     */




    public static void onEvent(String event, Map<String, String> map,Boolean isUnique)
    {
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }
            String name;

            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            events.ecount = Utils.getEventCount(name);
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            events.e_typ = "ue"; //Unique
            DBUtils.getInstance().saveConfig(Config.getInstance());
            events.params = Utils.mapToJsonString(map);
            events.end = 1L;
            DBUtils.getInstance().addUniqueEvent(events);


        }catch(Exception e)
        {
            LogUtils.e(TAG,"onEvent Exception "+e.getMessage());
        }
    }



    /**
     * Daily Unique event tracking
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     */

    public static void onDailyUnique(String event, Map<String, String> map)
    {
        if(Config.getInstance().sdk_shtdown.equals("1")){
            return;
        }
        if (_AppKey.equals(Config.getInstance().fkey)) {
            onEvent(Utils.getLowerstring(event),map,true);
        } else {
            onEvent(event,map,true);
        }
        flush();
    }


    /**
     * Permanent Unique event fired
     * @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     */

    public static void onPermanentUnique(String event, Map<String, String> map)
    {
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }
            String name;

            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            events.ecount = Utils.getEventCount(name);
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            events.e_typ = "pue"; //Permanent Unique
            DBUtils.getInstance().saveConfig(Config.getInstance());
            events.params = Utils.mapToJsonString(map);
            events.end = 1L;
            DBUtils.getInstance().addUniqueEventPer(events);
            PAgent.flush();
        }catch(Exception e)
        {
            LogUtils.e(TAG,"onPermanentUnique Exception "+e.getMessage());
        }
    }

    /**
     * Custom Unique Event fired
     *  @param event, name of the event to be tracked
     * @param map, HashMap for tracking parameter
     * @param hours, hours to registerd the Unique Event
     */

    public static void onCustomUnique(String event, Map<String, String> map, long hours)
    {
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }

            hours = (hours * 60 * 60); // converting to sec
            String name;
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(event);
            } else {
                name = event;
            }
            // The window goes into the shared Config before saveConfig runs, so the persisted
            // config holds the window from the most recent call. A large input overflows the long
            // multiplication silently.
            Config.getInstance().customTime = hours;
            Event events = new Event();
            events.name = name;

            events.start = System.currentTimeMillis();
            events.date = Utils.formatCurrentTimeToDate();
            events.time = Utils.formatCurrentTimeToTime();
            events.ecount = Utils.getEventCount(name);
            events.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            events.e_typ = "cue";//Custom unique
            DBUtils.getInstance().saveConfig(Config.getInstance());

            events.params = Utils.mapToJsonString(map);
            events.end = 1L;
            // Stored with addUniqueEventCus under type "cue", then flushed.
            DBUtils.getInstance().addUniqueEventCus(events);
            PAgent.flush();


        }catch(Exception e)
        {
            // Unlike the other event methods, this failure is logged at debug level, not as an
            // error.
            LogUtils.d(TAG,"onCustomUnique Exception "+e.getMessage());
        }
    }


    /**
     * Add end time to the event
     *  @param event, name of the event to be tracked
     */

    public static void onEventEnd(String event)
    {
        try {
            if(Config.getInstance().sdk_shtdown.equals("1")){
                return;
            }
            // Matches the stored event by name, lowercased as it was stored for the fkey app, and
            // writes the current time in milliseconds as its end.
            DBUtils.getInstance().updateEvent(_AppKey.equals(Config.getInstance().fkey)
                    ? Utils.getLowerstring(event) : event, System.currentTimeMillis());
            LogUtils.d(TAG,"onEventEnd="+event);
        }catch(Exception e)
        {
            LogUtils.d(TAG,"onEventEnd Exception"+e.getMessage()); }
    }



    /**
     * Check time to flush the data
     *  @param current, current time in seconds
     * @param interval, flush time interval in seconds
     */
    public static Long diffTime(Long time1, Long time2){
        return time1 - time2;

    }
    /**
     * Compares seconds. With a stored stamp of 1000 and an interval of 60, current 1059 gives 59
     * and returns false, while 1060 gives 60, returns true and moves the stamp to 1060. After a
     * reset to 0, the next check passes.
     */
    public static boolean checkIfToFlush(Long current, int interval){
        if(diffTime(current,Config.getInstance().storedTimeStamp)>=interval)
        {
            // The stamp moves as soon as the window is open, before flush() checks shutdown or
            // context; a flush that is then skipped clears it again.
            Config.getInstance().storedTimeStamp = current;
            return true;
        }
        return false;
    }


    /**
     * Requests an immediate log upload, at most once per USER_FLUSH_TIME seconds
     */
    public static void flush()
    {
        // The clock is divided by 1000 so that it matches the seconds kept in storedTimeStamp.
        if(checkIfToFlush(System.currentTimeMillis() / 1000,USER_FLUSH_TIME)) {
            Context context = Config.getInstance().context;
            if(Config.getInstance().sdk_shtdown.equals("1")){
                Config.getInstance().storedTimeStamp = 0L;
                return;
            }

            if (context != null) {
                LogUtils.v(TAG, "flush - ACTION_UPLOAD_LOG_IMMEDIATE");
                // The upload itself is asynchronous to this call; flush only hands the upload
                // action to AgentService.
                AgentService.getInstance(context, 20).onAction(AgentService.ACTION_UPLOAD_LOG_IMMEDIATE);


            } else {
                Config.getInstance().storedTimeStamp = 0L;
                LogUtils.e(TAG, "Flush context Null");
            }
        }else{
            // Calls inside the window are dropped, not queued; the stored events wait for a later
            // flush or a scheduled upload.
            LogUtils.d(TAG, "Wait!! Log is sent once in 60 sec");

        }

    }

    /**
     * Toggle permission via agent
     * @param imeiPermission: when true, the IMEI is read
     */
    public static void allowPermissionIMEI(Context context, Boolean imeiPermission)
    {
        // Comparing the Boolean with true unboxes it, so a null argument throws here, and false
        // does nothing.
        if(imeiPermission == true)
        {
            Utils.getImei(context);
        }
    }

    /**
     * Sets the custom app user id
     * @param userId: sent in the device json
     */
    public static String setClientUserId(String userId) {
        // Null or empty input returns "" and leaves the stored id alone. Any other value is stored
        // as custom_one, persisted, and returned unchanged.
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        } else {
            Config.getInstance().custom_one = userId;
            DBUtils.getInstance().saveConfig(Config.getInstance());
        }
        return userId;
    }

    /**
     * Wraps the amount as a string, so 499 becomes "amount" = "499", in a "_revenue" revenue
     * event, which flushes.
     */
    public static  void onRevenue(int amount){
        if (Config.getInstance().sdk_shtdown.equals("1")) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("amount", String.valueOf(amount));
        PAgent.onRevenueEvent("_revenue", map);
    }


    public static void onDeepLink(Context context) throws UnsupportedEncodingException {
        try{
            // The context must be an Activity; any other context throws here, and the catch below
            // logs it.
            Intent intent = ((Activity) context).getIntent();
            if (intent!= null) {
                String url = intent.getDataString(); //fetching deeplink uri
                LogUtils.v(TAG, "onDeepLink() = "+url);

// To translate the Uri to Key value pair
                Map<String, String> query_pairs = new LinkedHashMap<String, String>();
                // Takes the text after the first "?" and up to any second one. A URL with no
                // query, or a null data string, throws and is logged by the catch.
                String query = url.split("\\?")[1];
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    if (idx < 0) {
                        continue; // a parameter without "=" is skipped
                    }
                    query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }

                // Both c and p must be present; the re-engagement event then stores them as
                // campaignOpenId and partnerId without flushing.
                if (query_pairs.containsKey("c") && query_pairs.containsKey("p")) {
                    String campaignid = query_pairs.get("c");
                    String partnerid = query_pairs.get("p");
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaignid);
                    map.put("partnerId", partnerid);
                    PAgent.onEvent("_reengagement", map);
                }else{
                    LogUtils.e(TAG, "DeepLink() = C & P are null");
                }


            }else{
                LogUtils.e(TAG, "DeepLink(), Intent=null or actionview="+Intent.ACTION_VIEW);

            }
        }
        catch(Exception e)
        {
            LogUtils.e(TAG, "Exception in DeepLink", e);
        }
    }


    /**
     * Parses the stored referrer with Referrer and returns its source. It returns "" when parsing
     * throws.
     */
    public static String getMediaSource(){
        String source="";

        try {
            Referrer ref = new Referrer(Config.getInstance().referrer);
            source=ref.source;
            LogUtils.d(TAG,"getMediaSource, Source = "+source);

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return source;
    }


    /**
     * Month goes straight to Calendar.set, which counts months from 0, so 5 means June. Age is the
     * year difference, minus one if today's day of year is before the birthday's: a birthday on
     * day 150 of 1990 and today on day 100 of 2024 give 34 - 1 = 33.
     */
    public static void setAge(Context context, int year, int month, int day)
    //1990, 5 ,28)
    {
        try{

            ReadPref readPref =new ReadPref(context);
            Calendar birthday = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            birthday.set(year, month, day);
            int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
            if ( today.get( Calendar.DAY_OF_YEAR ) < birthday.get( Calendar.DAY_OF_YEAR )){
                age--;
            }
            Integer ageInt = new Integer(age);
            String ageS = ageInt.toString();
            // An int always converts to a non-empty string, so the age event is sent for any
            // input.
            if(!TextUtils.isEmpty(ageS)) {
                LogUtils.v(TAG, "setAge = " + ageS);
                String partnerid = readPref.getPartner();
                String campaignid = readPref.getCampaign();
                // With no saved campaign, both ids are sent as "-1". Otherwise the saved campaign
                // and partner ids travel with the trait.
                if (TextUtils.isEmpty(campaignid)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_age", ageS);
                    PAgent.onEvent("_age", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaignid);
                    map.put("partnerId", partnerid);
                    map.put("_age", ageS);
                    PAgent.onEvent("_age", map);
                }
            }else{
                LogUtils.e(TAG, "setAge - Age null");
            }

        }catch(Exception e)
        {
            LogUtils.e(TAG, "setAge Exception = "+e.getMessage());
        }
    }


    /**
     * Same as the date overload, but it takes the age directly, so 30 is sent as "_age" = "30"
     * without any check of its range.
     */
    public static void setAge(Context context,int age)
    {
        try{
            ReadPref readPref =new ReadPref(context);
            Integer ageInt = new Integer(age);
            String ageS = ageInt.toString();
            if(!TextUtils.isEmpty(ageS)) {
                LogUtils.v(TAG, "setAge = " + ageS);
                String partnerid = readPref.getPartner();
                String campaignid = readPref.getCampaign();
                if (TextUtils.isEmpty(campaignid)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_age", ageS);
                    PAgent.onEvent("_age", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaignid);
                    map.put("partnerId", partnerid);
                    map.put("_age", ageS);
                    PAgent.onEvent("_age", map);
                }
            }else{
                LogUtils.e(TAG, "setAge - Age Null");
            }

        }catch(Exception e)
        {
            LogUtils.e(TAG, "setAge Exception = "+e.getMessage());
        }
    }

    public static String M = "M";
    public static String F = "F";
    public static String O = "O";

/**
 * Only "M", "F" and "O" match exactly; they record a "_gender" event of Male, Female or Others and
 * return the matching enum. Any other string returns null without an event, and a null argument
 * throws from the switch, outside any catch.
 */
public static Gender setGender(Context context, String gender)
{   ReadPref readPref =new ReadPref(context);
    Gender result=null;
    String partnerid = readPref.getPartner();
    String campaignid = readPref.getCampaign();
    if(TextUtils.isEmpty(campaignid))
    {
        switch (gender) {
            case "M":
                Map<String, String> map = new HashMap<>();
                map.put("campaignOpenId", "-1");
                map.put("partnerId", "-1");
                map.put("_gender", "Male");
                PAgent.onEvent("_gender", map);
                return Gender.Men;
            case "F":
                Map<String, String> mapp = new HashMap<>();
                mapp.put("campaignOpenId", "-1");
                mapp.put("partnerId", "-1");
                mapp.put("_gender", "Female");
                PAgent.onEvent("_gender", mapp);

                return Gender.women;
            case "O":
                Map<String, String> map1 = new HashMap<>();
                map1.put("campaignOpenId", "-1");
                map1.put("partnerId", "-1");
                map1.put("_gender", "Others");
                PAgent.onEvent("_gender", map1);
                return Gender.others;
        }
    }else{
        LogUtils.d(TAG, "getDay - Campaignid Null");
        switch (gender){
            case "M":
                Map<String, String> mapp = new HashMap<>();
                mapp.put("campaignOpenId", campaignid);
                mapp.put("partnerId", partnerid);
                mapp.put("_gender","Male");
                PAgent.onEvent("_gender", mapp);
                return Gender.Men;
            case "F":
                Map<String, String> map = new HashMap<>();
                map.put("campaignOpenId", campaignid);
                map.put("partnerId", partnerid);
                map.put("_gender", "Female");
                PAgent.onEvent("_gender", map);
                return Gender.women;
            case "O":
                Map<String, String> map1 = new HashMap<>();
                map1.put("campaignOpenId", campaignid);
                map1.put("partnerId", partnerid);
                map1.put("_gender", "Others");
                PAgent.onEvent("_gender", map1);
                return Gender.others;
        }
    }
    LogUtils.v(TAG, "getDay Final = "+gender+"");

    return result;
    }

    /**
     * Runs at most once: it acts only when a package, class and data URL are saved and
     * deepLinkFlag is still false. The finally block sets the flag and clears the three values,
     * even when the launch fails.
     */
    public static void deferredDeepLink(Context context) {

        String referrer = Config.getInstance().referrer;
        Referrer refer = new Referrer(referrer);

        SavePref savePref = new SavePref(context);
        ReadPref readPref = new ReadPref(context);
        String pkgname = readPref.getPkgname();
        String classname = readPref.getClassname();
        String dataurl = readPref.getDataurl();


        String partnerid = readPref.getPartner();
        String campaignid = readPref.getCampaign();
        if(!"".equals(pkgname) && !"".equals(classname) && !"".equals(dataurl) && !Config.getInstance().deepLinkFlag )
        {
            Uri uri = Uri.parse(dataurl);

            try {
                LogUtils.v(TAG, "Deferred Deeplink Start");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataurl));
                intent.setClassName(pkgname, classname);
                // NEW_TASK is set because the caller's context may not be an Activity, and a start
                // from a non-Activity context needs it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("TalvoNixDataUrl", dataurl);
                context.startActivity(intent);

                // Counted only after startActivity returns; a failed launch records no "_deferred"
                // event.
                DeferredDeepLinkCount(campaignid, partnerid);


            } catch (ActivityNotFoundException exe) {
                LogUtils.e(TAG, "ActivityNotFoundException = " + exe.getMessage());
            } catch (Exception e) {
                LogUtils.e(TAG, "DeferredDeeplink = " + e.getMessage());
            } finally {
                Config.getInstance().deepLinkFlag = true;
                LogUtils.v(TAG, "DeferredDeeplink finally");
                savePref.savePkgname("");
                savePref.saveClassname("");
                savePref.saveDataurl("");
            }

        }



    }




    /**
     * An empty campaign id records nothing. Otherwise a "_deferred" event carries both ids,
     * without a flush.
     */
    public static void DeferredDeepLinkCount(String campaignid, String partnerid) throws UnsupportedEncodingException
    {
        try {
            if (!"".equals(campaignid)) {
                Map<String, String> map = new HashMap<>();
                map.put("campaignOpenId", campaignid);
                map.put("partnerId", partnerid);
                PAgent.onEvent("_deferred", map);
            }
        }catch(Exception e)
        {
            LogUtils.e(TAG,"DeferredDeepLinkCount Exception = "+e.getMessage());
        }

    }

    /**
     * Reads the "appkey" string from the application's manifest meta-data and, as a side effect,
     * writes it into _AppKey and Config.appKey. If there is no meta-data, the NullPointerException
     * is caught and "" is returned.
     */
    public static String TalvonixGetKey(Context context)
    {
        String appKeyGet="";
        String appKeyFetch="";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appKeyFetch=ai.metaData.getString("appkey");
        LogUtils.v(TAG,"TalvonixGetKey Fetched Value = "+appKeyFetch);
            appKeyGet=appKeyFetch;
            _AppKey=appKeyGet;
            LogUtils.d(TAG,"TalvonixGetKey Set Value = "+_AppKey);
            Config.getInstance().appKey = appKeyFetch;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "Failed to load meta-data, NameNotFound "+e.getMessage());
        } catch (NullPointerException e) {
            LogUtils.e(TAG, "Failed to load meta-data, NullPointer "+e.getMessage());
        }
        return appKeyGet;
    }


    /**
     * Uses the lifecycle object shared through the AgentService set up by init; before init, or
     * after an init that stopped early, it only logs.
     */
    public static void setCurrentScreen(Context context,String screenName)
    {

//This funcionality should save the activty
    try{    if(agentService!=null && AgentService.mLifeCycleTransaction!=null)
        {
            agentService.mLifeCycleTransaction.AddScreen(context,screenName);
        }else{
            LogUtils.e(TAG, "Issue in LifeCycleTransaction Object Blank");
        }
    }catch(Exception e)
    {LogUtils.e(TAG, "setCurrentScreen Exception", e);}
    }



    /**
     * Removal goes through the same shared lifecycle object as setCurrentScreen, so a screen added
     * there can be removed here.
     */
    public static void removeCurrentScreen(Context context,String removeScreenName)
    {
        try{
            if(agentService!=null && AgentService.mLifeCycleTransaction!=null)
            {
                agentService.mLifeCycleTransaction.RemoveScreen(context,removeScreenName);
            }else{
                LogUtils.e(TAG, "Issue in LifeCycleTransaction Remove Screen ");
            }
        }catch(Exception e)
        {LogUtils.e(TAG, "removeCurrentScreen Exception", e);}

    }

    /**
     * An empty or null number records nothing. Otherwise it is stored as "_phoneno" in a custom
     * event with the campaign and partner ids.
     */
    public static void setPhoneno(Context context, String phone) {


        try{

            ReadPref readPref =new ReadPref(context);

            if(!TextUtils.isEmpty(phone)) {
                LogUtils.v(TAG, "setPhoneno = " + phone);
                String partnerid = readPref.getPartner();
                String campaignid = readPref.getCampaign();
                if (TextUtils.isEmpty(campaignid)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_phoneno", phone);
                    PAgent.onEvent("_phoneno", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaignid);
                    map.put("partnerId", partnerid);
                    map.put("_phoneno", phone);
                    PAgent.onEvent("_phoneno", map);
                }
            }else{
                LogUtils.e(TAG, "setPhoneNo Phone null");
            }

        }
        catch(Exception e)
        {
            LogUtils.e(TAG, "setPhoneNo Exception = "+e.getMessage());

        }
    }

    /**
     * Same pattern as setPhoneno, with the value under "_email"; unlike it, this method logs
     * failures at debug level.
     */
    public static void setEmail(Context context, String email) {


        try{

            ReadPref readPref =new ReadPref(context);
            if(!TextUtils.isEmpty(email)) {
                LogUtils.d(TAG, "setEmail = " + email);
                String partnerid = readPref.getPartner();
                String campaignid = readPref.getCampaign();
                if (TextUtils.isEmpty(campaignid)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_email", email);
                    PAgent.onEvent("_email", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaignid);
                    map.put("partnerId", partnerid);
                    map.put("_email", email);
                    PAgent.onEvent("_email", map);
                }
            }else{
                LogUtils.d(TAG, "setEmail Email null");
            }


        }
        catch(Exception e)
        {
            LogUtils.d(TAG, "setEmail Exception = "+e.getMessage());

        }
    }


    /**
     * Reads "data" from the private preferences file "MyPref", returning null when no value is
     * saved, and also copies it into Config.dlpdataurl.
     */
    public static String getDeeplinkUri(Context context){
            SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String data  = preferences.getString("data", null);

            Config.getInstance().dlpdataurl = data;
            return data;
    }

    /**
     * Returns Config.userId as is, so the result is null until a user id has been set.
     */
    public static String getUserId() {

        String userdata = Config.getInstance().userId;
        if (userdata != null)
        {
            LogUtils.d(TAG, "talvonix -- userid-- " + userdata);
            return userdata;
        } else {
            return null;
        }

    }

    /**
     * Blocks the calling thread for 20 seconds (20000 ms) before reading the Firebase token and
     * sending it. An interrupt during the sleep skips the send.
     */
    public static void  callFcmService()
    {

        try {
            Thread.sleep(20000);

            LogUtils.d(TAG, "callFcmService-------" + FirebaseInstanceId.getInstance().getToken());

            // sending the token to the server
            FIIDService f = new FIIDService();
            f.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a fresh LifeCycleTransaction for each call, unlike setCurrentScreen, which uses the
     * shared one from AgentService.
     */
    public static  void setCustomScreen(Context context, String screenName)
    {

        try{
            LifeCycleTransaction lifeCycle = new LifeCycleTransaction(context);
            lifeCycle.AddScreen(context,screenName);

        }catch(Exception e)
        {
            LogUtils.d(TAG, "setScreen exception call--- "+e.getMessage());
        }
    }

    public static void removeCustomScreen(Context context, String removedScreenName) {
        // This functionality should remove the activity.
        try{
            LifeCycleTransaction lifeCycle = new LifeCycleTransaction(context);
            lifeCycle.RemoveScreen(context,removedScreenName);

        }catch(Exception e)
        {
            LogUtils.d(TAG, "remove Screen exception call--- "+e.getMessage());
        }    }


    /**
     * Each of these lifecycle forwarders creates a new LifeCycleTransaction for the activity and
     * passes one callback to it; PAgent keeps no state between them.
     */
    public static void callOnStop(Activity activity)
    {
        LifeCycleTransaction lifeCycle = new LifeCycleTransaction(activity);
            lifeCycle.customOnStop(activity);
    }

    public static void callOnStart(Activity activity)
    {
        LifeCycleTransaction lifeCycle = new LifeCycleTransaction(activity);
        lifeCycle.customOnStart(activity);
    }

    public static void callOnResume(Activity activity)
    {
        LifeCycleTransaction lifeCycle = new LifeCycleTransaction(activity);
        lifeCycle.customOnResume(activity);
    }

    public static void callOnPause(Activity activity)
    {
        LifeCycleTransaction  lifeCycle = new LifeCycleTransaction(activity);
        lifeCycle.customOnPaused(activity);
    }

    public static void callOnDestroy(Activity activity)
    {
        LifeCycleTransaction  lifeCycle = new LifeCycleTransaction(activity);
        lifeCycle.customOnDestroy(activity);
    }

    public static void callOnCreate(Activity activity)
    {
        LifeCycleTransaction lifeCycle = new LifeCycleTransaction(activity);
        lifeCycle.customOnCreate(activity);
    }

    /**
     * Stores the token and sets uninstallFlag, then persists both. The next init resends the token
     * when it has not been marked as sent.
     */
    public static void onTokenRefresh(String fcmtoken) {
try {
    Config.getInstance().fcmToken = fcmtoken;
    Config.getInstance().uninstallFlag = true;
    DBUtils.getInstance().saveConfig(Config.getInstance());
}catch(Exception e)
{
    LogUtils.e(TAG, "Exception thrown in pagent onTokenRefresh()",e);
        }
    }
}
